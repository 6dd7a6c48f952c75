package com.ixlerel.dev16586.app793254;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Views are recycled when the adapter is dropped. This class never restores the adapter on
     * reattach, so whoever reattaches must set one again.
     */
    @Override
    public void onDetachedFromWindow() {
        // Drop the adapter so its views can be released once the view leaves the window.
        super.onDetachedFromWindow();
        swapAdapter(null, true);
    }
}
