// Stand-in for the Android support library's SnapHelper (not served): when a scroll or fling of a horizontal list ends, scrolls so that the item nearest the centre settles at the centre.
package android.support.v7.widget;

import android.view.View;

public abstract class SnapHelper extends RecyclerView.OnFlingListener {
    RecyclerView mRecyclerView;
    private boolean mScrolled;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && mScrolled) {
                mScrolled = false;
                snapToTargetExistingView();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dx != 0 || dy != 0) mScrolled = true;
        }
    };

    /**
     * The library skips a list it already holds and throws IllegalStateException if a fling
     * listener is already set; this stub checks neither.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnScrollListener(mScrollListener);
        recyclerView.setOnFlingListener(this);
        snapToTargetExistingView();
    }

    /**
     * The library ignores flings under the minimum fling velocity and can target items not yet
     * laid out; here any velocity counts and the target must already be laid out.
     */
    @Override
    public boolean onFling(int velocityX, int velocityY) {
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        if (lm == null || mRecyclerView.getAdapter() == null) return false;
        int target = findTargetSnapPosition(lm, velocityX, velocityY);
        if (target == RecyclerView.NO_POSITION) return false;
        View view = lm.findViewByPosition(target);
        if (view == null) return false;
        int[] d = calculateDistanceToFinalSnap(lm, view);
        mRecyclerView.smoothScrollBy(d[0], d[1]);
        return d[0] != 0 || d[1] != 0;
    }

    void snapToTargetExistingView() {
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        if (lm == null) return;
        View snapView = findSnapView(lm);
        if (snapView == null) return;
        int[] d = calculateDistanceToFinalSnap(lm, snapView);
        if (d[0] != 0 || d[1] != 0) mRecyclerView.smoothScrollBy(d[0], d[1]);
    }

    /** Centres the snap view, as both LinearSnapHelper and PagerSnapHelper do. */
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager lm, View targetView) {
        return new int[] {distanceToCenter(lm, targetView), 0};
    }

    /** The child nearest the list's centre. */
    public View findSnapView(RecyclerView.LayoutManager lm) {
        if (!lm.canScrollHorizontally()) return null;
        View closest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < lm.getChildCount(); i++) {
            View child = lm.getChildAt(i);
            if (lm.getPosition(child) == RecyclerView.NO_POSITION) continue;
            int d = Math.abs(distanceToCenter(lm, child));
            if (d < best) {
                best = d;
                closest = child;
            }
        }
        return closest;
    }

    public abstract int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY);

    /** Horizontal distance from the child's centre to the list's centre. */
    static int distanceToCenter(RecyclerView.LayoutManager lm, View child) {
        int center = lm.getPaddingLeft() + (lm.getWidth() - lm.getPaddingLeft() - lm.getPaddingRight()) / 2;
        return lm.getDecoratedLeft(child) + lm.getDecoratedMeasuredWidth(child) / 2 - center;
    }
}
