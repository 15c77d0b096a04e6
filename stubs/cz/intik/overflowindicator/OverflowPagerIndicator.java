// Stand-in for cz.intik's OverflowPagerIndicator (not served): a row of dots, one per page of a RecyclerView, the selected one opaque.
package cz.intik.overflowindicator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Draws one equal dot per adapter item and dims all but the selected one, unlike the library,
 * which caps the visible dots and shrinks them at the edges.
 */
public class OverflowPagerIndicator extends LinearLayout {
    private RecyclerView recyclerView;

    public OverflowPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        onPageSelected(0);
    }

    public void onPageSelected(int index) {
        int count = recyclerView == null || recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        while (getChildCount() < count) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(0xFFFFFFFF);
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = 0; i < count; i++) {
            getChildAt(i).setAlpha(i == index ? 1f : 0.4f);
        }
    }
}
