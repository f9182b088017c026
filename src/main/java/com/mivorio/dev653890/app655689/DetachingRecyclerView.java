/*
 * A RecyclerView that drops its adapter once it leaves the window. The three constructors only
 * pass their arguments to the matching RecyclerView constructors.
 */
package com.mivorio.dev653890.app655689;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that detaches from its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views already shown. A null adapter leaves the
        // view with nothing to bind until a new adapter is set.
        swapAdapter(null, true);
    }
}
