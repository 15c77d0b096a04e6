// Stand-in for the Android support library's DefaultItemAnimator (not served): no animation; each change finishes at once.
package android.support.v7.widget;

public class DefaultItemAnimator extends SimpleItemAnimator {
    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // Finishes at once; the library fades in.
        dispatchAddFinished(holder);
        return false;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    public void runPendingAnimations() { }
}
