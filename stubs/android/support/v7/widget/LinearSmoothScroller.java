// Stand-in for the Android support library's LinearSmoothScroller (not served): scrolls (at once, on the main looper) until the target view sits where the snap preference puts it.
package android.support.v7.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class LinearSmoothScroller extends RecyclerView.SmoothScroller {
    public static final int SNAP_TO_START = -1;
    public static final int SNAP_TO_END = 1;
    public static final int SNAP_TO_ANY = 0;

    public LinearSmoothScroller(Context context) {
    }

    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return 25f / displayMetrics.densityDpi;
    }

    protected int getHorizontalSnapPreference() { return SNAP_TO_ANY; }
    protected int getVerticalSnapPreference() { return SNAP_TO_ANY; }

    @Override
    void onTargetFound(View targetView) {
        int dx = calculateDxToMakeVisible(targetView, getHorizontalSnapPreference());
        int dy = calculateDyToMakeVisible(targetView, getVerticalSnapPreference());
        recyclerView().scrollByInternal(-dx, -dy);
    }

    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        switch (snapPreference) {
            case SNAP_TO_START:
                return boxStart - viewStart;
            case SNAP_TO_END:
                return boxEnd - viewEnd;
            case SNAP_TO_ANY:
                int dtStart = boxStart - viewStart;
                if (dtStart > 0) return dtStart;
                int dtEnd = boxEnd - viewEnd;
                if (dtEnd < 0) return dtEnd;
                return 0;
            default:
                throw new IllegalArgumentException("snap preference should be one of the constants defined in SmoothScroller, starting with SNAP_");
        }
    }

    public int calculateDxToMakeVisible(View view, int snapPreference) {
        RecyclerView.LayoutManager lm = getLayoutManager();
        if (lm == null || !lm.canScrollHorizontally()) return 0;
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return calculateDtToFit(lm.getDecoratedLeft(view) - lp.leftMargin, lm.getDecoratedRight(view) + lp.rightMargin,
                lm.getPaddingLeft(), lm.getWidth() - lm.getPaddingRight(), snapPreference);
    }

    public int calculateDyToMakeVisible(View view, int snapPreference) {
        RecyclerView.LayoutManager lm = getLayoutManager();
        if (lm == null || !lm.canScrollVertically()) return 0;
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return calculateDtToFit(lm.getDecoratedTop(view) - lp.topMargin, lm.getDecoratedBottom(view) + lp.bottomMargin,
                lm.getPaddingTop(), lm.getHeight() - lm.getPaddingBottom(), snapPreference);
    }
}
