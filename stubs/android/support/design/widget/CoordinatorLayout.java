// Stand-in for the Android support library's CoordinatorLayout (not served): lays each child out at its top left, or lets the child's Behavior lay it out.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CoordinatorLayout extends ViewGroup {
    public CoordinatorLayout(Context context) { super(context); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxW = 0;
        int maxH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Behaviors have no say in measuring here, unlike the support library's onMeasureChild
            // hook.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            maxW = Math.max(maxW, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            maxH = Math.max(maxH, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        maxW = Math.max(maxW + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        maxH = Math.max(maxH + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(maxW, widthMeasureSpec), resolveSize(maxH, heightMeasureSpec));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int layoutDirection = getLayoutDirection();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            Behavior behavior = ((LayoutParams) child.getLayoutParams()).getBehavior();
            if (behavior == null || !behavior.onLayoutChild(this, child, layoutDirection)) {
                onLayoutChild(child, layoutDirection);
            }
        }
    }

    /** Lays the child out at the top left, within this layout's padding and the child's margins. */
    public void onLayoutChild(View child, int layoutDirection) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int left = getPaddingLeft() + lp.leftMargin;
        // No gravity, anchor or keyline is applied, unlike the support library, which places a
        // child by them.
        int top = getPaddingTop() + lp.topMargin;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return p instanceof LayoutParams; }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) { return new LayoutParams(getContext(), attrs); }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) return new LayoutParams((MarginLayoutParams) p);
        return new LayoutParams(p);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        Behavior mBehavior;

        public LayoutParams(int width, int height) { super(width, height); }
        /**
         * Reads no layout_behavior attribute, so XML gives no Behavior, unlike the support
         * library, which instantiates the named class.
         */
        public LayoutParams(Context c, AttributeSet attrs) { super(c, attrs); }
        public LayoutParams(MarginLayoutParams p) { super(p); }
        public LayoutParams(ViewGroup.LayoutParams p) { super(p); }

        public Behavior getBehavior() { return mBehavior; }

        public void setBehavior(Behavior behavior) { mBehavior = behavior; }
    }

    public abstract static class Behavior<V extends View> {
        /** Returns true when the behaviour laid the child out itself. */
        public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) { return false; }
    }
}
