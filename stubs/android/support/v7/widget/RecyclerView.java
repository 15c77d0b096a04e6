// Stand-in for the Android support library's RecyclerView (not served): creates and binds one holder per adapter position, lays the items out in a line or grid, attaches the ones in view as children and scrolls by offsetting them (no recycling pool, no animation).
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Unlike the library, no view is recycled: each adapter position keeps its own holder while its
 * item stays. A new holder is created only for an inserted position, or after a full data set
 * change when the view type at that position differs.
 */
public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    Adapter mAdapter;
    LayoutManager mLayout;
    private ItemAnimator mItemAnimator = new DefaultItemAnimator();
    private final ArrayList<ItemDecoration> mItemDecorations = new ArrayList<>();
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<>();
    private final ArrayList<OnChildAttachStateChangeListener> mAttachListeners = new ArrayList<>();
    private OnFlingListener mOnFlingListener;
    final State mState = new State();
    private final Observer mObserver = new Observer();

    /** One holder per adapter position; null where a holder is still to be created. */
    final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private final ArrayList<ViewHolder> mRemoved = new ArrayList<>();
    private boolean mDataSetChanged;
    private boolean mProcessing;
    private final ArrayList<Runnable> mQueuedOps = new ArrayList<>();

    private final ArrayList<ViewHolder> mAnimAdded = new ArrayList<>();
    private final ArrayList<int[]> mAnimMoveFrom = new ArrayList<>();
    private final ArrayList<ViewHolder> mAnimMoved = new ArrayList<>();

    private int[] mItemStart = new int[0];
    private int[] mItemCross = new int[0];
    private int[] mItemExtent = new int[0];
    private int mContentExtent;
    private int mContentCross;
    int mScroll;
    private boolean mLaidOut;
    private boolean mDispatchScrolledAfterLayout = true;
    private ViewHolder mAnchor;
    private int mAnchorOffset;
    private int mPendingPosition = NO_POSITION;
    private int mPendingOffset;
    private boolean mPendingOffsetGiven;

    private int mScrollState = SCROLL_STATE_IDLE;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mScrollRunnable;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mInitialTouchX, mInitialTouchY, mLastTouchX, mLastTouchY;

    public RecyclerView(Context context) { this(context, null); }
    public RecyclerView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    // ---- configuration

    public void setAdapter(Adapter adapter) {
        stopScroll();
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
            mAdapter.onDetachedFromRecyclerView(this);
        }
        for (ViewHolder h : mHolders) if (h != null) dropHolder(h, false);
        for (ViewHolder h : mRemoved) dropHolder(h, false);
        mHolders.clear();
        mRemoved.clear();
        clearAnimations();
        mAnchor = null;
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
            adapter.onAttachedToRecyclerView(this);
        }
        mDataSetChanged = true;
        mDispatchScrolledAfterLayout = true;
        requestLayout();
    }

    public Adapter getAdapter() { return mAdapter; }

    public void setLayoutManager(LayoutManager layout) {
        if (layout == mLayout) return;
        stopScroll();
        if (mLayout != null) mLayout.mRecyclerView = null;
        mLayout = layout;
        if (layout != null) layout.mRecyclerView = this;
        mScroll = 0;
        mAnchor = null;
        mDispatchScrolledAfterLayout = true;
        requestLayout();
    }

    public LayoutManager getLayoutManager() { return mLayout; }
    public void setItemAnimator(ItemAnimator animator) { mItemAnimator = animator; }
    public ItemAnimator getItemAnimator() { return mItemAnimator; }
    /**
     * The flag is ignored, so every adapter change requests a layout, which the library skips for
     * item range changes when the size is fixed.
     */
    public void setHasFixedSize(boolean hasFixedSize) { }

    public void addItemDecoration(ItemDecoration decor) {
        mItemDecorations.add(decor);
        requestLayout();
    }

    public void addOnScrollListener(OnScrollListener listener) { mScrollListeners.add(listener); }
    public void addOnChildAttachStateChangeListener(OnChildAttachStateChangeListener l) { mAttachListeners.add(l); }
    public void setOnFlingListener(OnFlingListener listener) { mOnFlingListener = listener; }

    // ---- children and holders

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float tx = child.getTranslationX();
            float ty = child.getTranslationY();
            if (x >= child.getLeft() + tx && x <= child.getRight() + tx
                    && y >= child.getTop() + ty && y <= child.getBottom() + ty) {
                return child;
            }
        }
        return null;
    }

    ViewHolder holderOf(View child) {
        if (child == null) return null;
        for (ViewHolder h : mHolders) if (h != null && h.itemView == child) return h;
        for (ViewHolder h : mRemoved) if (h.itemView == child) return h;
        return null;
    }

    public ViewHolder getChildViewHolder(View child) {
        if (child.getParent() != this) {
            throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
        }
        return holderOf(child);
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder h = holderOf(child);
        return h == null || mDataSetChanged ? NO_POSITION : h.mPosition;
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        if (mDataSetChanged || position < 0 || position >= mHolders.size()) return null;
        ViewHolder h = mHolders.get(position);
        return h != null && h.mAttached ? h : null;
    }

    private void attachHolder(ViewHolder h, int position) {
        int index = 0;
        for (int i = 0; i < position; i++) {
            ViewHolder o = mHolders.get(i);
            if (o != null && o.mAttached) index++;
        }
        h.mAttached = true;
        addViewInLayout(h.itemView, Math.min(index, getChildCount()), h.itemView.getLayoutParams(), true);
        if (mAdapter != null) mAdapter.onViewAttachedToWindow(h);
        for (int i = mAttachListeners.size() - 1; i >= 0; i--) mAttachListeners.get(i).onChildViewAttachedToWindow(h.itemView);
    }

    /** Removes the holder's view and tells the adapter and listeners it is detached. */
    private void detachHolder(ViewHolder h, boolean inLayout) {
        if (h.mAttached) {
            h.mAttached = false;
            if (inLayout) removeViewInLayout(h.itemView); else removeView(h.itemView);
            if (mAdapter != null) mAdapter.onViewDetachedFromWindow(h);
            for (int i = mAttachListeners.size() - 1; i >= 0; i--) mAttachListeners.get(i).onChildViewDetachedFromWindow(h.itemView);
        }
    }

    /** Detaches a holder that leaves the adapter. */
    private void dropHolder(ViewHolder h, boolean inLayout) {
        detachHolder(h, inLayout);
        h.mOwner = null;
        h.mPosition = NO_POSITION;
    }

    private void bindHolder(ViewHolder h, int position) {
        mAdapter.bindViewHolder(h, position);
        ViewGroup.LayoutParams raw = h.itemView.getLayoutParams();
        LayoutParams lp;
        if (raw == null) {
            lp = (LayoutParams) generateDefaultLayoutParams();
        } else if (!checkLayoutParams(raw)) {
            lp = (LayoutParams) generateLayoutParams(raw);
        } else {
            lp = (LayoutParams) raw;
        }
        lp.mViewHolder = h;
        if (lp != raw) h.itemView.setLayoutParams(lp);
    }

    private void renumber() {
        for (int i = 0; i < mHolders.size(); i++) {
            ViewHolder h = mHolders.get(i);
            if (h != null) h.mPosition = i;
        }
    }

    /** Remembers the first visible holder and its offset, so a layout after adapter changes keeps it in place. */
    private void captureAnchor() {
        if (mAnchor != null || !mLaidOut || mLayout == null) return;
        boolean vertical = mLayout.orientation() == VERTICAL;
        int viewportStart = vertical ? getPaddingTop() : getPaddingLeft();
        for (ViewHolder h : mHolders) {
            if (h == null || !h.mAttached) continue;
            int end = vertical ? h.itemView.getBottom() : h.itemView.getRight();
            if (end > viewportStart && h.mPosition >= 0 && h.mPosition < mItemStart.length) {
                mAnchor = h;
                mAnchorOffset = mItemStart[h.mPosition] - mScroll;
                return;
            }
        }
    }

    /**
     * A notification that arrives while updates are being processed or children are being attached
     * is queued and run later in the same pass. The library instead throws IllegalStateException
     * for a notification during layout or scroll.
     */
    private void runOp(Runnable op) {
        if (mProcessing) {
            mQueuedOps.add(op);
        } else {
            op.run();
        }
        requestLayout();
    }

    private class Observer extends AdapterDataObserver {
        @Override public void onChanged() {
            runOp(() -> {
                captureAnchor();
                mDataSetChanged = true;
            });
        }

        @Override public void onItemRangeInserted(final int positionStart, final int itemCount) {
            runOp(() -> {
                if (mDataSetChanged) return;
                if (positionStart < 0 || positionStart > mHolders.size()) { mDataSetChanged = true; return; }
                captureAnchor();
                mHolders.addAll(positionStart, Collections.nCopies(itemCount, (ViewHolder) null));
                renumber();
            });
        }

        @Override public void onItemRangeRemoved(final int positionStart, final int itemCount) {
            runOp(() -> {
                if (mDataSetChanged) return;
                if (positionStart < 0 || positionStart + itemCount > mHolders.size()) { mDataSetChanged = true; return; }
                captureAnchor();
                for (int i = 0; i < itemCount; i++) {
                    ViewHolder h = mHolders.remove(positionStart);
                    if (h != null) {
                        h.mPosition = NO_POSITION;
                        mRemoved.add(h);
                    }
                }
                renumber();
            });
        }

        @Override public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
            runOp(() -> {
                if (mDataSetChanged) return;
                if (fromPosition < 0 || fromPosition + itemCount > mHolders.size()
                        || toPosition < 0 || toPosition + itemCount > mHolders.size()) {
                    mDataSetChanged = true;
                    return;
                }
                captureAnchor();
                ArrayList<ViewHolder> moved = new ArrayList<>();
                for (int i = 0; i < itemCount; i++) moved.add(mHolders.remove(fromPosition));
                mHolders.addAll(toPosition, moved);
                for (ViewHolder h : moved) {
                    if (h != null && h.mAttached && !mAnimMoved.contains(h)) {
                        mAnimMoved.add(h);
                        mAnimMoveFrom.add(new int[] {h.itemView.getLeft(), h.itemView.getTop()});
                    }
                }
                renumber();
            });
        }
    }

    /** Brings the children in line with the adapter: detaches removed holders, creates, binds and attaches the rest. */
    private void processAdapterUpdates() {
        mProcessing = true;
        boolean fullChange = false;
        try {
            for (int guard = 0; guard < 100; guard++) {
                if (mAdapter == null) {
                    for (ViewHolder h : mHolders) if (h != null) dropHolder(h, true);
                    mHolders.clear();
                } else {
                    int count = mAdapter.getItemCount();
                    if (!mDataSetChanged && mHolders.size() != count) mDataSetChanged = true;
                    if (mDataSetChanged) {
                        mDataSetChanged = false;
                        fullChange = true;
                        ArrayList<ViewHolder> old = new ArrayList<>(mHolders);
                        mHolders.clear();
                        for (int p = 0; p < count; p++) {
                            ViewHolder h = p < old.size() ? old.get(p) : null;
                            if (h != null && h.mItemViewType == mAdapter.getItemViewType(p)) {
                                old.set(p, null);
                                h.mNeedsBind = true;
                                mHolders.add(h);
                            } else {
                                mHolders.add(null);
                            }
                        }
                        for (ViewHolder h : old) if (h != null) mRemoved.add(h);
                        renumber();
                        mAnimMoved.clear();
                        mAnimMoveFrom.clear();
                    }
                }
                // Removed holders lose their views at once, with no disappearing animation, where
                // the library animates removals through its ItemAnimator.
                for (ViewHolder h : mRemoved) dropHolder(h, true);
                mRemoved.clear();
                boolean animate = mLaidOut;
                for (int p = 0; p < mHolders.size() && mAdapter != null; p++) {
                    ViewHolder h = mHolders.get(p);
                    if (h == null) {
                        h = mAdapter.createViewHolder(this, mAdapter.getItemViewType(p));
                        h.mPosition = p;
                        h.mOwner = this;
                        mHolders.set(p, h);
                        bindHolder(h, p);
                        if (animate && !fullChange) mAnimAdded.add(h);
                        mDispatchScrolledAfterLayout = true;
                    } else if (h.mNeedsBind) {
                        bindHolder(h, p);
                    }
                }
                if (mQueuedOps.isEmpty()) break;
                ArrayList<Runnable> ops = new ArrayList<>(mQueuedOps);
                mQueuedOps.clear();
                for (Runnable op : ops) op.run();
            }
        } finally {
            mProcessing = false;
        }
    }

    // ---- measuring and layout

    static int getChildMeasureSpec(int parentSize, int parentMode, int padding, int childDimension, boolean canScroll) {
        int size = Math.max(0, parentSize - padding);
        if (childDimension >= 0) return MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY);
        if (canScroll) {
            if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT && parentMode != MeasureSpec.UNSPECIFIED) {
                return MeasureSpec.makeMeasureSpec(size, parentMode);
            }
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) return MeasureSpec.makeMeasureSpec(size, parentMode);
        return MeasureSpec.makeMeasureSpec(size, parentMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
    }

    /**
     * Every item is measured on each pass, in view or not, whereas the library measures only the
     * items it lays out to fill the visible area.
     */
    private void measureItems(int widthSpec, int heightSpec) {
        boolean vertical = mLayout.orientation() == VERTICAL;
        int span = Math.max(1, mLayout.spanCount());
        int crossSpec = vertical ? widthSpec : heightSpec;
        int mainSpec = vertical ? heightSpec : widthSpec;
        int crossPadding = vertical ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int mainPadding = vertical ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int crossSize = Math.max(0, MeasureSpec.getSize(crossSpec) - crossPadding);
        int crossMode = MeasureSpec.getMode(crossSpec);
        int mainSize = Math.max(0, MeasureSpec.getSize(mainSpec) - mainPadding);
        int mainMode = MeasureSpec.getMode(mainSpec);
        // Integer division drops the remainder: 100 pixels over 3 spans gives cells of 33 at 0, 33
        // and 66, leaving the last pixel empty. The library's GridLayoutManager spreads the
        // leftover pixels over the spans instead.
        int cell = span == 1 ? crossSize : crossSize / span;
        int n = mHolders.size();
        mItemStart = new int[n];
        mItemCross = new int[n];
        mItemExtent = new int[n];
        int main = 0;
        int maxCross = 0;
        Rect tmp = new Rect();
        for (int row = 0; row < n; row += span) {
            int rowExtent = 0;
            for (int k = 0; k < span && row + k < n; k++) {
                int p = row + k;
                ViewHolder h = mHolders.get(p);
                if (h == null) continue;
                View v = h.itemView;
                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                Rect insets = lp.mDecorInsets;
                insets.setEmpty();
                for (ItemDecoration d : mItemDecorations) {
                    tmp.setEmpty();
                    d.getItemOffsets(tmp, v, this, mState);
                    insets.left += tmp.left;
                    insets.top += tmp.top;
                    insets.right += tmp.right;
                    insets.bottom += tmp.bottom;
                }
                int hUsed = insets.left + insets.right + lp.leftMargin + lp.rightMargin;
                int vUsed = insets.top + insets.bottom + lp.topMargin + lp.bottomMargin;
                int crossUsed = vertical ? hUsed : vUsed;
                int mainUsed = vertical ? vUsed : hUsed;
                int cs = getChildMeasureSpec(cell, span == 1 ? crossMode : MeasureSpec.EXACTLY, crossUsed,
                        vertical ? lp.width : lp.height, false);
                int ms = getChildMeasureSpec(mainSize, mainMode, mainUsed, vertical ? lp.height : lp.width, true);
                v.measure(vertical ? cs : ms, vertical ? ms : cs);
                int mainExtent = (vertical ? v.getMeasuredHeight() : v.getMeasuredWidth()) + mainUsed;
                int crossExtent = (vertical ? v.getMeasuredWidth() : v.getMeasuredHeight()) + crossUsed;
                mItemStart[p] = main;
                mItemCross[p] = k * cell;
                rowExtent = Math.max(rowExtent, mainExtent);
                maxCross = Math.max(maxCross, k * cell + crossExtent);
            }
            for (int k = 0; k < span && row + k < n; k++) mItemExtent[row + k] = rowExtent;
            main += rowExtent;
        }
        mContentExtent = main;
        mContentCross = maxCross;
    }

    private static int resolve(int spec, int desired) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        if (mode == MeasureSpec.EXACTLY) return size;
        if (mode == MeasureSpec.AT_MOST) return Math.min(size, desired);
        return desired;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mLayout == null || (MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY)) {
            setMeasuredDimension(resolve(widthSpec, getPaddingLeft() + getPaddingRight()),
                    resolve(heightSpec, getPaddingTop() + getPaddingBottom()));
            return;
        }
        processAdapterUpdates();
        measureItems(widthSpec, heightSpec);
        boolean vertical = mLayout.orientation() == VERTICAL;
        int contentW = (vertical ? mContentCross : mContentExtent) + getPaddingLeft() + getPaddingRight();
        int contentH = (vertical ? mContentExtent : mContentCross) + getPaddingTop() + getPaddingBottom();
        int w = resolve(widthSpec, Math.max(contentW, getSuggestedMinimumWidth()));
        int h = resolve(heightSpec, Math.max(contentH, getSuggestedMinimumHeight()));
        setMeasuredDimension(w, h);
    }

    private int maxScroll() {
        boolean vertical = mLayout.orientation() == VERTICAL;
        int viewport = vertical ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
        return Math.max(0, mContentExtent - viewport);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout == null) return;
        processAdapterUpdates();
        measureItems(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        int oldScroll = mScroll;
        if (mPendingPosition != NO_POSITION && mPendingPosition < mHolders.size()) {
            mScroll = scrollFor(mPendingPosition, mPendingOffsetGiven, mPendingOffset);
            mDispatchScrolledAfterLayout = true;
        } else if (mAnchor != null && mAnchor.mOwner == this && mAnchor.mPosition >= 0) {
            mScroll = mItemStart[mAnchor.mPosition] - mAnchorOffset;
        }
        mPendingPosition = NO_POSITION;
        mAnchor = null;
        mScroll = Math.max(0, Math.min(mScroll, maxScroll()));
        if (mScroll != oldScroll) mDispatchScrolledAfterLayout = true;
        for (ViewHolder h : mHolders) if (h != null && h.mAttached) layoutChild(h.mPosition);
        updateAttached();
        mLaidOut = true;
        runItemAnimations();
        if (mDispatchScrolledAfterLayout) {
            mDispatchScrolledAfterLayout = false;
            dispatchOnScrolled(0, 0);
        }
    }

    /** Attaches the holders whose items lie in the visible area and detaches the others, as the library does while it lays out and scrolls. */
    private void updateAttached() {
        boolean vertical = mLayout.orientation() == VERTICAL;
        int viewport = vertical ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight();
        boolean wasProcessing = mProcessing;
        mProcessing = true;
        try {
            for (int p = 0; p < mHolders.size() && p < mItemStart.length; p++) {
                ViewHolder h = mHolders.get(p);
                if (h != null && h.mAttached && !isVisible(p, viewport)) detachHolder(h, true);
            }
            for (int p = 0; p < mHolders.size() && p < mItemStart.length; p++) {
                ViewHolder h = mHolders.get(p);
                if (h != null && !h.mAttached && isVisible(p, viewport)) {
                    attachHolder(h, p);
                    layoutChild(p);
                }
            }
        } finally {
            mProcessing = wasProcessing;
        }
        if (!wasProcessing && !mQueuedOps.isEmpty()) {
            ArrayList<Runnable> ops = new ArrayList<>(mQueuedOps);
            mQueuedOps.clear();
            for (Runnable op : ops) op.run();
        }
        invalidate();
    }

    private boolean isVisible(int p, int viewport) {
        int start = mItemStart[p] - mScroll;
        int end = start + mItemExtent[p];
        return start < viewport && (end > 0 || (end == start && start >= 0));
    }

    private void layoutChild(int p) {
        View v = mHolders.get(p).itemView;
        LayoutParams lp = (LayoutParams) v.getLayoutParams();
        Rect ins = lp.mDecorInsets;
        int left, top;
        if (mLayout.orientation() == VERTICAL) {
            left = getPaddingLeft() + mItemCross[p] + ins.left + lp.leftMargin;
            top = getPaddingTop() + mItemStart[p] - mScroll + ins.top + lp.topMargin;
        } else {
            left = getPaddingLeft() + mItemStart[p] - mScroll + ins.left + lp.leftMargin;
            top = getPaddingTop() + mItemCross[p] + ins.top + lp.topMargin;
        }
        v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
    }

    /**
     * Only adds and moves reach the animator, and only when it is a SimpleItemAnimator. Removals
     * and changes, which the library also animates, are never passed on.
     */
    private void runItemAnimations() {
        if (!(mItemAnimator instanceof SimpleItemAnimator)) {
            clearAnimations();
            return;
        }
        SimpleItemAnimator a = (SimpleItemAnimator) mItemAnimator;
        ArrayList<ViewHolder> added = new ArrayList<>(mAnimAdded);
        ArrayList<ViewHolder> moved = new ArrayList<>(mAnimMoved);
        ArrayList<int[]> from = new ArrayList<>(mAnimMoveFrom);
        clearAnimations();
        if (added.isEmpty() && moved.isEmpty()) return;
        for (int i = 0; i < moved.size(); i++) {
            ViewHolder h = moved.get(i);
            if (h.mAttached) a.animateMove(h, from.get(i)[0], from.get(i)[1], h.itemView.getLeft(), h.itemView.getTop());
        }
        for (ViewHolder h : added) if (h.mAttached) a.animateAdd(h);
        a.runPendingAnimations();
    }

    private void clearAnimations() {
        mAnimAdded.clear();
        mAnimMoved.clear();
        mAnimMoveFrom.clear();
    }

    /** The scroll that shows the item at the start plus offset, or, without offset, fits it with the least movement. */
    int scrollFor(int position, boolean offsetGiven, int offset) {
        boolean vertical = mLayout.orientation() == VERTICAL;
        int start = mItemStart[position];
        if (offsetGiven) return start - offset;
        ViewHolder h = mHolders.get(position);
        int size = 0;
        if (h != null) {
            LayoutParams lp = (LayoutParams) h.itemView.getLayoutParams();
            size = vertical ? h.itemView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + lp.mDecorInsets.top + lp.mDecorInsets.bottom
                    : h.itemView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + lp.mDecorInsets.left + lp.mDecorInsets.right;
        }
        int viewport = vertical ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight();
        if (start < mScroll || size > viewport) return start;
        if (start + size > mScroll + viewport) return start + size - viewport;
        return mScroll;
    }

    /** Like the library, the jump is made by the next layout. */
    void scrollToPositionInternal(int position, boolean offsetGiven, int offset) {
        mPendingPosition = position;
        mPendingOffsetGiven = offsetGiven;
        mPendingOffset = offset;
        requestLayout();
    }

    private void offsetChildren(int delta) {
        if (delta == 0 || mLayout == null) return;
        boolean vertical = mLayout.orientation() == VERTICAL;
        for (int i = 0; i < getChildCount(); i++) {
            if (vertical) getChildAt(i).offsetTopAndBottom(delta); else getChildAt(i).offsetLeftAndRight(delta);
        }
        invalidate();
    }

    /** Scrolls the content by the given amount along the layout's axis, within its ends; returns the amount scrolled. */
    int scrollByInternal(int dx, int dy) {
        if (mLayout == null || !mLaidOut) return 0;
        boolean vertical = mLayout.orientation() == VERTICAL;
        int d = vertical ? dy : dx;
        // Scrolling stops flat at either end; the library also draws an edge glow there, which
        // this stub never does.
        int target = Math.max(0, Math.min(mScroll + d, maxScroll()));
        int consumed = target - mScroll;
        if (consumed == 0) return 0;
        offsetChildren(-consumed);
        mScroll = target;
        updateAttached();
        dispatchOnScrolled(vertical ? 0 : consumed, vertical ? consumed : 0);
        return consumed;
    }

    /** Scrolls at once, as far as the layout allows, until the item at the position is attached; false when it cannot. */
    boolean scrollToMakeVisible(int position) {
        if (mLayout == null || !mLaidOut || isLayoutRequested() || position < 0 || position >= mItemStart.length
                || position >= mHolders.size() || mHolders.get(position) == null) {
            return false;
        }
        boolean vertical = mLayout.orientation() == VERTICAL;
        if (vertical ? !mLayout.canScrollVertically() : !mLayout.canScrollHorizontally()) return false;
        int delta = Math.max(0, Math.min(scrollFor(position, false, 0), maxScroll())) - mScroll;
        scrollByInternal(vertical ? 0 : delta, vertical ? delta : 0);
        return mHolders.get(position).mAttached;
    }

    // ---- scrolling

    public void scrollToPosition(int position) {
        stopScroll();
        if (mLayout != null) mLayout.scrollToPosition(position);
    }

    public void smoothScrollToPosition(int position) {
        if (mLayout != null) mLayout.smoothScrollToPosition(this, mState, position);
    }

    public void smoothScrollBy(final int dx, final int dy) {
        if (mLayout == null) return;
        final int x = mLayout.canScrollHorizontally() ? dx : 0;
        final int y = mLayout.canScrollVertically() ? dy : 0;
        if (x == 0 && y == 0) return;
        // The whole distance is scrolled in one jump on a later turn of the main looper, not over
        // several frames as in the library, so onScrolled reports it as a single delta.
        settle(() -> scrollByInternal(x, y));
    }

    /** Runs a settling scroll on the main looper: the state goes to settling, the scroll jumps to its end, then idle. */
    void settle(final Runnable scroll) {
        cancelScrollRunnable();
        setScrollState(SCROLL_STATE_SETTLING);
        mScrollRunnable = new Runnable() {
            @Override public void run() {
                if (mScrollRunnable != this) return;
                mScrollRunnable = null;
                scroll.run();
                if (mScrollRunnable == null && mScrollState == SCROLL_STATE_SETTLING) setScrollState(SCROLL_STATE_IDLE);
            }
        };
        mHandler.post(mScrollRunnable);
    }

    private void cancelScrollRunnable() {
        if (mScrollRunnable != null) {
            mHandler.removeCallbacks(mScrollRunnable);
            mScrollRunnable = null;
        }
    }

    void stopScroll() {
        cancelScrollRunnable();
        if (mScrollState == SCROLL_STATE_SETTLING) setScrollState(SCROLL_STATE_IDLE);
    }

    void setScrollState(int state) {
        if (state == mScrollState) return;
        mScrollState = state;
        for (int i = mScrollListeners.size() - 1; i >= 0; i--) mScrollListeners.get(i).onScrollStateChanged(this, state);
    }

    public void onScrolled(int dx, int dy) { }

    void dispatchOnScrolled(int dx, int dy) {
        onScrolled(dx, dy);
        for (int i = mScrollListeners.size() - 1; i >= 0; i--) mScrollListeners.get(i).onScrolled(this, dx, dy);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScroll();
    }

    // ---- touch: dragging scrolls, a fling goes to the fling listener (a snap helper)

    private boolean canScroll() {
        return mLayout != null && (mLayout.canScrollHorizontally() || mLayout.canScrollVertically());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!canScroll()) return false;
        trackTouch(e);
        return mScrollState == SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!canScroll()) return false;
        trackTouch(e);
        return true;
    }

    private void trackTouch(MotionEvent e) {
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(e);
        boolean h = mLayout.canScrollHorizontally();
        boolean v = mLayout.canScrollVertically();
        // Only one pointer is followed and ACTION_POINTER_DOWN and ACTION_POINTER_UP are ignored,
        // whereas the library switches to the active pointer's coordinates.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialTouchX = mLastTouchX = e.getX();
                mInitialTouchY = mLastTouchY = e.getY();
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    stopScroll();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mScrollState != SCROLL_STATE_DRAGGING) {
                    boolean start = (h && Math.abs(e.getX() - mInitialTouchX) > mTouchSlop)
                            || (v && Math.abs(e.getY() - mInitialTouchY) > mTouchSlop);
                    if (start) {
                        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                        setScrollState(SCROLL_STATE_DRAGGING);
                    }
                }
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    scrollByInternal(h ? (int) (mLastTouchX - e.getX()) : 0, v ? (int) (mLastTouchY - e.getY()) : 0);
                }
                mLastTouchX = e.getX();
                mLastTouchY = e.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int vx = h ? (int) -mVelocityTracker.getXVelocity() : 0;
                    int vy = v ? (int) -mVelocityTracker.getYVelocity() : 0;
                    boolean fling = Math.abs(vx) >= mMinFlingVelocity || Math.abs(vy) >= mMinFlingVelocity;
                    // Without a fling listener, or when the listener declines the fling, the list
                    // just goes idle; in that case the library flings the content itself.
                    if (!(fling && mOnFlingListener != null && mOnFlingListener.onFling(vx, vy))) {
                        setScrollState(SCROLL_STATE_IDLE);
                    }
                }
                mVelocityTracker.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mScrollState == SCROLL_STATE_DRAGGING) setScrollState(SCROLL_STATE_IDLE);
                mVelocityTracker.clear();
                break;
        }
    }

    // ---- layout params

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return p instanceof LayoutParams; }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) { return new LayoutParams(getContext(), attrs); }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof ViewGroup.MarginLayoutParams ? new LayoutParams((ViewGroup.MarginLayoutParams) p) : new LayoutParams(p);
    }

    // ---- nested types

    public static class State {
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        ViewHolder mViewHolder;
        final Rect mDecorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) { super(c, attrs); }
        public LayoutParams(int width, int height) { super(width, height); }
        public LayoutParams(ViewGroup.MarginLayoutParams source) { super(source); }
        public LayoutParams(ViewGroup.LayoutParams source) { super(source); }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        RecyclerView mOwner;
        int mPosition = NO_POSITION;
        int mItemViewType;
        boolean mAttached;
        boolean mNeedsBind;

        public ViewHolder(View itemView) { this.itemView = itemView; }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final ArrayList<AdapterDataObserver> mObservers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(VH holder, int position);
        public abstract int getItemCount();
        public int getItemViewType(int position) { return 0; }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            holder.mItemViewType = viewType;
            return holder;
        }

        public final void bindViewHolder(VH holder, int position) {
            holder.mPosition = position;
            holder.mNeedsBind = false;
            onBindViewHolder(holder, position);
        }

        public void onViewAttachedToWindow(VH holder) { }
        public void onViewDetachedFromWindow(VH holder) { }
        public void onAttachedToRecyclerView(RecyclerView recyclerView) { }
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) { }

        public void registerAdapterDataObserver(AdapterDataObserver observer) { mObservers.add(observer); }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) { mObservers.remove(observer); }

        public final void notifyDataSetChanged() {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onChanged();
        }
        public final void notifyItemInserted(int position) {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onItemRangeInserted(position, 1);
        }
        public final void notifyItemRemoved(int position) {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onItemRangeRemoved(position, 1);
        }
        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onItemRangeMoved(fromPosition, toPosition, 1);
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() { }
        public void onItemRangeInserted(int positionStart, int itemCount) { }
        public void onItemRangeRemoved(int positionStart, int itemCount) { }
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) { }
    }

    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        int orientation() { return VERTICAL; }
        int spanCount() { return 1; }

        public LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) { return (LayoutParams) mRecyclerView.generateLayoutParams(lp); }

        public boolean canScrollHorizontally() { return false; }
        public boolean canScrollVertically() { return false; }
        public void scrollToPosition(int position) { }

        /**
         * The base does nothing, and neither LinearLayoutManager nor GridLayoutManager here
         * overrides it, so smoothScrollToPosition has no effect with them. The library's
         * LinearLayoutManager starts a LinearSmoothScroller at this point.
         */
        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) { }

        public void startSmoothScroll(SmoothScroller smoothScroller) {
            smoothScroller.start(mRecyclerView, this);
        }

        public void requestLayout() { if (mRecyclerView != null) mRecyclerView.requestLayout(); }
        public int getChildCount() { return mRecyclerView != null ? mRecyclerView.getChildCount() : 0; }
        public View getChildAt(int index) { return mRecyclerView != null ? mRecyclerView.getChildAt(index) : null; }
        public int getItemCount() {
            return mRecyclerView != null && mRecyclerView.mAdapter != null ? mRecyclerView.mAdapter.getItemCount() : 0;
        }
        public int getWidth() { return mRecyclerView != null ? mRecyclerView.getWidth() : 0; }
        public int getPaddingLeft() { return mRecyclerView != null ? mRecyclerView.getPaddingLeft() : 0; }
        public int getPaddingRight() { return mRecyclerView != null ? mRecyclerView.getPaddingRight() : 0; }

        public View findViewByPosition(int position) {
            if (mRecyclerView == null) return null;
            ViewHolder h = mRecyclerView.findViewHolderForAdapterPosition(position);
            return h != null ? h.itemView : null;
        }

        public int getPosition(View view) {
            ViewHolder h = mRecyclerView != null ? mRecyclerView.holderOf(view) : null;
            return h != null ? h.mPosition : NO_POSITION;
        }

        private static Rect insets(View child) { return ((LayoutParams) child.getLayoutParams()).mDecorInsets; }
        public int getDecoratedLeft(View child) { return child.getLeft() - insets(child).left; }
        public int getDecoratedRight(View child) { return child.getRight() + insets(child).right; }
        public int getDecoratedMeasuredWidth(View child) { return child.getMeasuredWidth() + insets(child).left + insets(child).right; }
    }

    public abstract static class SmoothScroller {
        private int mTargetPosition = NO_POSITION;
        private RecyclerView mRecyclerView;
        private LayoutManager mLayoutManager;

        public void setTargetPosition(int targetPosition) { mTargetPosition = targetPosition; }
        public LayoutManager getLayoutManager() { return mLayoutManager; }

        void start(RecyclerView recyclerView, LayoutManager layoutManager) {
            mRecyclerView = recyclerView;
            mLayoutManager = layoutManager;
            if (mTargetPosition == NO_POSITION) throw new IllegalArgumentException("Invalid target position");
            // The target is looked for once, on a later main looper turn, then scrolled into view
            // in one jump before onTargetFound is called. If it still cannot be attached, the jump
            // is left to the next layout. The library instead scrolls in steps over frames,
            // looking for the target as it goes.
            recyclerView.settle(() -> {
                View target = layoutManager.findViewByPosition(mTargetPosition);
                if (target == null && recyclerView.scrollToMakeVisible(mTargetPosition)) {
                    target = layoutManager.findViewByPosition(mTargetPosition);
                }
                if (target != null) {
                    onTargetFound(target);
                } else {
                    recyclerView.scrollToPositionInternal(mTargetPosition, false, 0);
                }
            });
        }

        /** Scrolls so that the found target view sits where this scroller wants it. */
        abstract void onTargetFound(View targetView);

        RecyclerView recyclerView() { return mRecyclerView; }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) { outRect.set(0, 0, 0, 0); }
    }

    public abstract static class ItemAnimator {
        public abstract void runPendingAnimations();
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) { }
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) { }
    }

    public abstract static class OnFlingListener {
        public abstract boolean onFling(int velocityX, int velocityY);
    }

    public interface OnChildAttachStateChangeListener {
        void onChildViewAttachedToWindow(View view);
        void onChildViewDetachedFromWindow(View view);
    }
}
