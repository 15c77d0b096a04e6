// Stand-in for the Android support library's LinearLayoutManager (not served): lays the RecyclerView's items out in one line, horizontally or vertically (reverse layout is not supported).
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private final int mOrientation;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // reverseLayout is ignored; the library then lays items out from the end.
        mOrientation = orientation;
    }

    @Override
    int orientation() { return mOrientation; }

    @Override
    public boolean canScrollHorizontally() { return mOrientation == HORIZONTAL; }

    @Override
    public boolean canScrollVertically() { return mOrientation == VERTICAL; }

    @Override
    public void scrollToPosition(int position) {
        if (mRecyclerView != null) mRecyclerView.scrollToPositionInternal(position, false, 0);
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        if (mRecyclerView != null) mRecyclerView.scrollToPositionInternal(position, true, offset);
    }
}
