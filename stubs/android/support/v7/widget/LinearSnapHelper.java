// Stand-in for the Android support library's LinearSnapHelper (not served): settles the item nearest the list's centre at the centre.
package android.support.v7.widget;

import android.view.View;

public class LinearSnapHelper extends SnapHelper {
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Velocity ignored; the library flings farther.
        View snap = findSnapView(layoutManager);
        return snap == null ? RecyclerView.NO_POSITION : layoutManager.getPosition(snap);
    }
}
