// Stand-in for the Android support library's SnapHelper (not served): when a scroll or fling ends, scrolls so that the snap view settles in place.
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

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) return;
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
            mRecyclerView.setOnFlingListener(null);
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            if (recyclerView.getOnFlingListener() != null) {
                throw new IllegalStateException("An instance of OnFlingListener already set.");
            }
            recyclerView.addOnScrollListener(mScrollListener);
            recyclerView.setOnFlingListener(this);
            snapToTargetExistingView();
        }
    }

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
        if (mRecyclerView == null) return;
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        if (lm == null) return;
        View snapView = findSnapView(lm);
        if (snapView == null) return;
        int[] d = calculateDistanceToFinalSnap(lm, snapView);
        if (d[0] != 0 || d[1] != 0) mRecyclerView.smoothScrollBy(d[0], d[1]);
    }

    public abstract int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView);

    public abstract View findSnapView(RecyclerView.LayoutManager layoutManager);

    public abstract int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY);

    /** Distance from the child's centre to the list's centre along the scroll axis. */
    static int distanceToCenter(RecyclerView.LayoutManager lm, View child, boolean horizontal) {
        if (horizontal) {
            int center = lm.getPaddingLeft() + (lm.getWidth() - lm.getPaddingLeft() - lm.getPaddingRight()) / 2;
            return lm.getDecoratedLeft(child) + lm.getDecoratedMeasuredWidth(child) / 2 - center;
        }
        int center = lm.getPaddingTop() + (lm.getHeight() - lm.getPaddingTop() - lm.getPaddingBottom()) / 2;
        return lm.getDecoratedTop(child) + lm.getDecoratedMeasuredHeight(child) / 2 - center;
    }

    static int[] centerDistance(RecyclerView.LayoutManager lm, View targetView) {
        return new int[] {
            lm.canScrollHorizontally() ? distanceToCenter(lm, targetView, true) : 0,
            lm.canScrollVertically() ? distanceToCenter(lm, targetView, false) : 0
        };
    }

    static View closestToCenter(RecyclerView.LayoutManager lm) {
        boolean horizontal = lm.canScrollHorizontally();
        if (!horizontal && !lm.canScrollVertically()) return null;
        View closest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < lm.getChildCount(); i++) {
            View child = lm.getChildAt(i);
            if (lm.getPosition(child) == RecyclerView.NO_POSITION) continue;
            int d = Math.abs(distanceToCenter(lm, child, horizontal));
            if (d < best) {
                best = d;
                closest = child;
            }
        }
        return closest;
    }
}
