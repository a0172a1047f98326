package com.ixlerel.dev484806.app739344;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that, on tablets, adjusts the span count so that the column width
 * stays close to the screen width divided by the requested span count. Does not modify span sizes of items.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * No initializer on purpose. The super constructor calls the overridden setSpanCount, and an
     * initializer would overwrite that value afterwards.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /** The constructor's count, from which every adjustment is worked out. */
    protected final int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
    }

    /**
     * Tries the original count through original+8 and keeps the one whose column width is closest
     * to screen width / original count. Example: screen 1200, original 3, target 400. View 1000: 3
     * gives 333 (diff 67), 4 gives 250 (diff 150); the diff grew, so it stops and returns 3.
     */
    protected final int calculateSpanCount(int originalSpanCount) {
        int requestedColumnWidth = 0;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return originalSpanCount;
        }
        int width = recyclerView.getWidth();
        // The width is 0 before the first layout. The listener recalculates once a width exists.
        if (width == 0) {
            // width not set yet, register a layout listener on the RecyclerView
            // at this point we will just return the original span count and re-layout onGlobalLayout()
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // Every call made while the width is 0 adds another listener. Each one removes itself
            // after its first callback.
            viewTreeObserver.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return originalSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.isTablet(context)) {
            width = recyclerView.getWidth();
            int deviceWidth = ThemeUtils.getScreenWidth(context);
            // originalSpanCount must be positive, or this division throws.
            requestedColumnWidth = deviceWidth / originalSpanCount;
            int minDiff = Integer.MAX_VALUE;
            int optimalSpanCount = originalSpanCount;
            int prevColumnWidth = Integer.MAX_VALUE;
            int maxDifferences = 9; // you could make this a method parameter
            for (int i = 0; i < maxDifferences; i++) {
                int newSpanCount = originalSpanCount + i;
                int columnWidth = width / newSpanCount;
                int columnWidthDiff = Math.abs(columnWidth - requestedColumnWidth);
                if (columnWidthDiff < minDiff) {
                    minDiff = columnWidthDiff;
                    optimalSpanCount = newSpanCount;
                } else if (columnWidthDiff > prevColumnWidth) {
                    // if it starts getting larger, no point in continuing to iterate
                    break;
                }
                prevColumnWidth = columnWidthDiff;
            }
            return optimalSpanCount;
        }
        width = recyclerView.getWidth();
        return originalSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Starts from the constructor's count, so an adjusted count is not adjusted again.
        setSpanCount(calculateSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // While detached, calculateSpanCount returns its input unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            // Before API 16 only the older, deprecated method name exists.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view still uses a GridLayoutManager. Any other manager throws
            // ClassCastException here.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(calculateSpanCount(requestedSpanCount));
        }
    }
}
