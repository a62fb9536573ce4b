/*
 * A RecyclerView that drops its adapter each time it is detached from a window, so a view taken
 * off screen no longer holds on to the adapter or its data.
 */
package com.mivorio.dev662530.app834156;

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

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; a host that attaches this view
        // again must set a new adapter.
        swapAdapter(null, true);
    }
}
