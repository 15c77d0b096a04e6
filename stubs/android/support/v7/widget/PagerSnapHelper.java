// Stand-in for the Android support library's PagerSnapHelper (not served): settles one page at the list's centre; a fling moves at most one page.
package android.support.v7.widget;

import android.view.View;

public class PagerSnapHelper extends SnapHelper {
    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        return centerDistance(layoutManager, targetView);
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        return closestToCenter(layoutManager);
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        View snap = findSnapView(layoutManager);
        if (snap == null) return RecyclerView.NO_POSITION;
        boolean horizontal = layoutManager.canScrollHorizontally();
        int position = layoutManager.getPosition(snap);
        int distance = distanceToCenter(layoutManager, snap, horizontal);
        boolean forward = horizontal ? velocityX > 0 : velocityY > 0;
        if (forward && distance < 0) position++;
        if (!forward && distance > 0) position--;
        return Math.max(0, Math.min(position, layoutManager.getItemCount() - 1));
    }
}
