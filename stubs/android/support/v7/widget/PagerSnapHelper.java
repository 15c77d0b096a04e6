// Stand-in for the Android support library's PagerSnapHelper (not served): settles one page at the list's centre; a fling moves at most one page.
package android.support.v7.widget;

import android.view.View;

public class PagerSnapHelper extends SnapHelper {
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        View snap = findSnapView(layoutManager);
        if (snap == null) return RecyclerView.NO_POSITION;
        int position = layoutManager.getPosition(snap);
        int distance = distanceToCenter(layoutManager, snap);
        if (velocityX > 0 && distance < 0) position++;
        if (velocityX <= 0 && distance > 0) position--;
        return Math.max(0, Math.min(position, layoutManager.getItemCount() - 1));
    }
}
