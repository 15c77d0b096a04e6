// Stand-in for the Android support library's SimpleItemAnimator (not served): the RecyclerView reports each added and moved holder after its layout.
package android.support.v7.widget;

public abstract class SimpleItemAnimator extends RecyclerView.ItemAnimator {
    public abstract boolean animateAdd(RecyclerView.ViewHolder holder);
    public abstract boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY);

    public final void dispatchAddFinished(RecyclerView.ViewHolder item) { onAddFinished(item); }
    public final void dispatchMoveFinished(RecyclerView.ViewHolder item) { onMoveFinished(item); }

    public void onAddFinished(RecyclerView.ViewHolder item) { }
    public void onMoveFinished(RecyclerView.ViewHolder item) { }
}
