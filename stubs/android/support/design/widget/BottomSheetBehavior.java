// Stand-in for the Android support library's BottomSheetBehavior (not served): places its child expanded, collapsed to the peek height, or hidden below the parent; a state change moves the child at once and tells the callback (no dragging).
package android.support.design.widget;

import android.view.View;
import android.view.ViewGroup;

public class BottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    private int mPeekHeight;
    private boolean mHideable;
    private int mState = STATE_COLLAPSED;
    private int mParentHeight;
    private int mMinOffset;
    private int mMaxOffset;
    private V mView;
    private BottomSheetCallback mCallback;

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof BottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        }
        return (BottomSheetBehavior<V>) behavior;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
        mParentHeight = parent.getHeight();
        mView = child;
        updateOffsets(child);
        child.offsetTopAndBottom(topFor(mState) - child.getTop());
        return true;
    }

    private void updateOffsets(V child) {
        mMinOffset = Math.max(0, mParentHeight - child.getHeight());
        mMaxOffset = Math.max(mParentHeight - mPeekHeight, mMinOffset);
    }

    private int topFor(int state) {
        if (state == STATE_EXPANDED) return mMinOffset;
        if (state == STATE_COLLAPSED) return mMaxOffset;
        if (state == STATE_HIDDEN && mHideable) return mParentHeight;
        throw new IllegalArgumentException("Illegal state argument: " + state);
    }

    public void setPeekHeight(int peekHeight) {
        if (peekHeight == mPeekHeight) return;
        mPeekHeight = Math.max(0, peekHeight);
        if (mView != null) {
            updateOffsets(mView);
            if (mState == STATE_COLLAPSED) mView.requestLayout();
        }
    }

    public void setHideable(boolean hideable) { mHideable = hideable; }
    public void setBottomSheetCallback(BottomSheetCallback callback) { mCallback = callback; }
    public final int getState() { return mState; }

    public final void setState(int state) {
        if (state == mState) return;
        // Stores any state here, where the support library keeps only collapsed, expanded or, if
        // hideable, hidden; a state topFor rejects then makes the first layout throw.
        if (mView == null) {
            // Not laid out yet: the first layout places the child in this state.
            mState = state;
            return;
        }
        // Moves the child to its end at once and reports one slide, unlike the support library,
        // which settles it over several frames with a slide each.
        int top = topFor(state);
        setStateInternal(STATE_SETTLING);
        mView.offsetTopAndBottom(top - mView.getTop());
        if (mCallback != null) mCallback.onSlide(mView, slideOffset(top));
        setStateInternal(state);
    }

    private float slideOffset(int top) {
        if (top > mMaxOffset) return (float) (mMaxOffset - top) / (mParentHeight - mMaxOffset);
        return (float) (mMaxOffset - top) / (mMaxOffset - mMinOffset);
    }

    private void setStateInternal(int state) {
        mState = state;
        if (mCallback != null) mCallback.onStateChanged(mView, state);
    }

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);
        public abstract void onSlide(View bottomSheet, float slideOffset);
    }
}
