package com.tormerex.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Dynamic grid layout manager where the number of columns is decided depending on the screen size.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    // Number of columns in the layout (used to record the span count and recalculate the span
    // count whenever the grid view changes)
    protected int spanCount;

    // Weak reference to the real recycler view
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded so later recalculations start from the last applied count.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly so this manager does not keep a detached view alive.
        recyclerRef = new WeakReference<>(view);

        // Update span count after attaching to a recycler view
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    // Calculates the span count from the recycler view width and an initial column count
    protected final int calculateSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }

        // Width is 0 before the first layout; the listener recalculates once the view has a size.
        if (recyclerView.getWidth() == 0) {

            // Attach new global layout binding
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return initialSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DeviceUtils.isTablet(context)) {
            // Tablet

            // Total width in pixels
            int availableWidth = recyclerView.getWidth();

            // Ideal column width
            int targetWidth = DeviceUtils.getScreenWidth(context) / initialSpanCount;

            // Work out the best span count (that gives a width as close as possible to the
            // ideal target width

            // Initial values of spans and difference with target
            int spans = initialSpanCount;
            int optimalSpans = spans;
            int lastOffset = Integer.MAX_VALUE;
            int minOffset = Integer.MAX_VALUE;

            // Loop looking for an optimal spacing that gives a width that is as close as
            // possible to the ideal target width
            for (int i = 0; i < 9; ++i) {
                // Candidate number of spans in this iteration
                spans = initialSpanCount + i;

                // Record the iteration with minimum difference with the target width
                int offset = Math.abs((availableWidth / spans) - targetWidth);
                if (offset < minOffset) {
                    minOffset = offset;
                    optimalSpans = spans;
                } else if (offset > lastOffset) { // No further improvement possible
                    break;
                }
                lastOffset = offset;
            }
            return optimalSpans;
        } else {
            // Phone
            return initialSpanCount;
        }
    }

    /**
     * Reactively rearrange the span count to match the width of the screen.
     * Listens for a layout change update and recalculates the span for a recycler view.
     */
    final protected class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Recycler view to which this span count is bound.
         */
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once.
            // removeOnGlobalLayoutListener exists only from JELLY_BEAN; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Recomputed from the last recorded spanCount now that the width is known.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
