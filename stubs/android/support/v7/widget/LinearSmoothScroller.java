// Stand-in for the Android support library's LinearSmoothScroller (not served): scrolls a horizontal list (at once, on the main looper) until the target view is in view, or at the start for snap preference SNAP_TO_START.
package android.support.v7.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class LinearSmoothScroller extends RecyclerView.SmoothScroller {
    public static final int SNAP_TO_START = -1;
    public static final int SNAP_TO_ANY = 0;

    public LinearSmoothScroller(Context context) {
    }

    /** The speed of the library's animated scroll; this stand-in scrolls at once. */
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return 25f / displayMetrics.densityDpi;
    }

    @Override
    void onTargetFound(View targetView) {
        // Always uses SNAP_TO_ANY and jumps at once; the library asks getHorizontalSnapPreference
        // and animates the final stretch.
        recyclerView().scrollByInternal(-calculateDxToMakeVisible(targetView, SNAP_TO_ANY), 0);
    }

    public int calculateDxToMakeVisible(View view, int snapPreference) {
        RecyclerView.LayoutManager lm = getLayoutManager();
        if (!lm.canScrollHorizontally()) return 0;
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        int viewStart = lm.getDecoratedLeft(view) - lp.leftMargin;
        int viewEnd = lm.getDecoratedRight(view) + lp.rightMargin;
        int boxStart = lm.getPaddingLeft();
        int boxEnd = lm.getWidth() - lm.getPaddingRight();
        if (snapPreference == SNAP_TO_START) return boxStart - viewStart;
        if (boxStart - viewStart > 0) return boxStart - viewStart;
        return Math.min(0, boxEnd - viewEnd);
    }
}
