// Stand-in for the Android support library's SpringForce (not served): the spring's final position; stiffness and damping do not matter, as the animation jumps to its end.
package android.support.animation;

public final class SpringForce {
    private final float mFinalPosition;

    public SpringForce(float finalPosition) { mFinalPosition = finalPosition; }

    /**
     * Ignored and unchecked here, while the library rejects a stiffness that is not positive.
     */
    public SpringForce setStiffness(float stiffness) { return this; }

    public SpringForce setDampingRatio(float dampingRatio) { return this; }

    public float getFinalPosition() { return mFinalPosition; }
}
