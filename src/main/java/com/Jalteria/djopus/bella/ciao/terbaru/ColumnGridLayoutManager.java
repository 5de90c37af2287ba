/*
 * A GridLayoutManager that, when adaptive columns are enabled, raises the column count so each
 * column's width comes close to a reference width divided by the requested count. setSpanCount
 * records the requested count, and every recomputation starts from it. When the manager is
 * attached, it keeps a weak reference to the RecyclerView and applies the computed count. If the
 * view has no width yet, a one-shot global layout listener applies the count after layout.
 */
package com.Jalteria.djopus.bella.ciao.terbaru;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so the manager does not keep a detached view alive; it is cleared on detach, and
     * computeSpanCount then returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; before Jelly Bean, removal
            // uses the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The count is applied through super, so the remembered requested count is kept.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Example: a reference width of 1080 and a requested count of 2 give an optimum of
            // 540; on a 1600-wide view, 2 columns are off by 260 and 3 columns by 7, while 4
            // columns are off by 140, which is worse than the last delta, so 3 is returned.
            int optimumWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
            int i = 0;
            int minDelta = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            int prevDelta = Integer.MAX_VALUE;
            // Try up to nine larger column counts and keep the one whose column width is closest to the optimum
            while (i < 9) {
                int checkSpanCount = spanCount + i;
                int delta = Math.abs(recyclerViewWidth / checkSpanCount - optimumWidth);
                if (delta < minDelta) {
                    bestSpanCount = checkSpanCount;
                    minDelta = delta;
                } else if (delta > prevDelta) {
                    return bestSpanCount;
                }
                i++;
                prevDelta = delta;
            }
            return bestSpanCount;
        }
        return spanCount;
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Remembers the count asked for so every recomputation starts from it; adapted counts are
        // applied through super and don't replace it.
        this.spanCount = count;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The count is applied through super so that this.spanCount keeps the requested value.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }
}
