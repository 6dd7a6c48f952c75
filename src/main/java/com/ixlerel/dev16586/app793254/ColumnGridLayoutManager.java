/*
 * Grid layout manager that can widen its column count to fit the RecyclerView's actual width. When
 * the manager attaches, it computes a span count from its default. If the view has not been
 * measured yet, a one-shot global layout listener repeats the computation after layout. The
 * computed count is applied only through super.setSpanCount, so the spanCount field keeps the
 * default that each computation starts from.
 */
package com.ixlerel.dev16586.app793254;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive. It is cleared
     * on detach, which makes computeSpanCount return the default.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<>(view);
        // The computed count goes to the grid only; spanCount keeps the default it starts from.
        super.setSpanCount(this.computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    /**
     * Tries counts from the default up to the default plus 8, keeping the first one whose column
     * width is closest to screen width divided by the default. It stops as soon as the difference
     * grows. Example with screen width 1080 and default 3, so the target is 360: at recycler width
     * 1600, 3 columns give 533 (diff 173), 4 give 400 (diff 40), 5 give 320 (diff 40, a tie, so it
     * keeps going), and 6 give 266 (diff 94), so the loop stops and returns 4.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        final RecyclerView view = recyclerRef.get();
        if (view == null) {
            return defaultSpanCount;
        }
        // A width of 0 means the view has not been laid out, so the default is used for now and
        // corrected once the listener fires.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(view));
            return defaultSpanCount;
        }
        final Context context = view.getContext();
		if(ThemeUtils.useAdaptiveColumns(context)) {
            final int recyclerWidth = view.getWidth();
            final int expectedColumnWidth = ThemeUtils.getScreenWidth(context) / defaultSpanCount;
            int bestSpanCount = defaultSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int diff = Integer.MAX_VALUE;
            // picks the span count whose column width comes closest to the expected column width
            final int N = 9;
            for (int i = 0; i < N; i++) {
                final int newSpanCount = defaultSpanCount + i;
                int newColumnWidth = recyclerWidth / newSpanCount;
                diff = Math.abs(newColumnWidth - expectedColumnWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestSpanCount = newSpanCount;
                } else if (diff > bestDiff) {
                    break;
                }
            }
            return bestSpanCount;
        } else {
            return defaultSpanCount;
        }
    }

    /**
     * Recomputes the span count once, after the view's first layout gives it a width.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = recyclerView;
            // The listener removes itself first so it runs only once. The older removal method is
            // used below Jelly Bean, where the newer one does not exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(
                    ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
