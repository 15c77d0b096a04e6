// Stand-in for the Android support library's SpringForce (not served): the spring's final position, stiffness and damping ratio.
package android.support.animation;

public final class SpringForce {
    private float mFinalPosition;
    private float mStiffness = 1500f;
    private float mDampingRatio = 0.5f;

    public SpringForce(float finalPosition) { mFinalPosition = finalPosition; }

    public SpringForce setStiffness(float stiffness) {
        if (stiffness <= 0) throw new IllegalArgumentException("Spring stiffness constant must be positive.");
        mStiffness = stiffness;
        return this;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        if (dampingRatio < 0) throw new IllegalArgumentException("Damping ratio must be non-negative");
        mDampingRatio = dampingRatio;
        return this;
    }

    public float getFinalPosition() { return mFinalPosition; }
}
