/*
 * A RecyclerView that gives up its adapter when it leaves the window, so the adapter and its views
 * are not kept by a detached view.
 */
package com.ixlerel.dev484806.app739344;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current views along with the adapter; nothing here
        // sets the adapter back if the view is attached again.
        swapAdapter(null, true);
    }
}
