// Stand-in for the Android support library's SpringAnimation (not served): plain, it ends at its spring's final position.
package android.support.animation;

public final class SpringAnimation extends DynamicAnimation<SpringAnimation> {
    private final SpringForce mSpring;

    public <K> SpringAnimation(K object, FloatPropertyCompat<K> property, float finalPosition) {
        super(object, property);
        mSpring = new SpringForce(finalPosition);
    }

    public SpringForce getSpring() { return mSpring; }

    @Override
    float finalValue() { return mSpring.getFinalPosition(); }
}
