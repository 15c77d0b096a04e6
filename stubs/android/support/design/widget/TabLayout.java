// Stand-in for the Android support library's TabLayout (not served): a row of equal tabs holding their custom views; tapping a tab selects it and tells the listeners.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TabLayout extends HorizontalScrollView {
    private final ArrayList<Tab> mTabs = new ArrayList<>();
    private final ArrayList<OnTabSelectedListener> mListeners = new ArrayList<>();
    private final LinearLayout mStrip;
    private Tab mSelectedTab;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        super.addView(mStrip, 0, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Tab newTab() {
        Tab tab = new Tab();
        tab.mParent = this;
        tab.mView = new FrameLayout(getContext());
        tab.mView.setClickable(true);
        tab.mView.setOnClickListener(v -> tab.select());
        return tab;
    }

    /** Adds the tab at the end; the first tab added is selected. */
    public void addTab(Tab tab) {
        tab.mPosition = mTabs.size();
        mTabs.add(tab);
        mStrip.addView(tab.mView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        if (mTabs.size() == 1) tab.select();
    }

    public Tab getTabAt(int index) { return index < 0 || index >= mTabs.size() ? null : mTabs.get(index); }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) { mListeners.add(listener); }

    void selectTab(Tab tab) {
        Tab current = mSelectedTab;
        if (current == tab) {
            for (int i = mListeners.size() - 1; i >= 0; i--) mListeners.get(i).onTabReselected(tab);
            return;
        }
        // Only the tab views' selected flags change: no indicator moves and the strip does not
        // scroll to the tab, unlike the support library.
        for (Tab t : mTabs) t.mView.setSelected(t == tab);
        if (current != null) {
            for (int i = mListeners.size() - 1; i >= 0; i--) mListeners.get(i).onTabUnselected(current);
        }
        mSelectedTab = tab;
        for (int i = mListeners.size() - 1; i >= 0; i--) mListeners.get(i).onTabSelected(tab);
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);
        void onTabUnselected(Tab tab);
        void onTabReselected(Tab tab);
    }

    public static final class Tab {
        TabLayout mParent;
        FrameLayout mView;
        private View mCustomView;
        int mPosition = -1;

        Tab() { }

        public View getCustomView() { return mCustomView; }

        public Tab setCustomView(View view) {
            mCustomView = view;
            mView.addView(view);
            return this;
        }

        public int getPosition() { return mPosition; }

        public void select() { mParent.selectTab(this); }
    }
}
