// Stand-in for the Android support library's DynamicAnimation (not served): plain, a started animation jumps to its final value on the main looper.
package android.support.animation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class DynamicAnimation<T extends DynamicAnimation<T>> {
    public abstract static class ViewProperty extends FloatPropertyCompat<View> {
        private ViewProperty(String name) { super(name); }
    }

    public static final ViewProperty TRANSLATION_X = new ViewProperty("translationX") {
        @Override public void setValue(View view, float value) { view.setTranslationX(value); }
    };

    public static final ViewProperty SCROLL_Y = new ViewProperty("scrollY") {
        @Override public void setValue(View view, float value) { view.setScrollY((int) value); }
    };

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final Object mTarget;
    private final FloatPropertyCompat mProperty;
    private boolean mRunning;
    private final Runnable mFinish = this::finish;

    <K> DynamicAnimation(K object, FloatPropertyCompat<K> property) {
        mTarget = object;
        mProperty = property;
    }

    /** The value the animation ends at. */
    abstract float finalValue();

    /**
     * Jumps to the final value in one posted step, unlike the support library, which animates
     * frame by frame and throws when started off the main thread.
     */
    public void start() {
        if (mRunning) return;
        mRunning = true;
        sHandler.post(mFinish);
    }

    @SuppressWarnings("unchecked")
    private void finish() {
        mRunning = false;
        mProperty.setValue(mTarget, finalValue());
    }
}
