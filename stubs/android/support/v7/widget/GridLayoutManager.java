// Stand-in for the Android support library's GridLayoutManager (not served): lays the RecyclerView's items out in rows of spanCount equal cells.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context, VERTICAL, false);
        setSpanCount(spanCount);
    }

    @Override
    int spanCount() { return mSpanCount; }

    public int getSpanCount() { return mSpanCount; }

    public void setSpanCount(int spanCount) {
        // Library throws for counts below 1.
        if (spanCount == mSpanCount) return;
        mSpanCount = spanCount;
        requestLayout();
    }
}
