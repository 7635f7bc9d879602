/*
 * Replaces smoothScrollToPosition with a LinearSmoothScroller whose calculateTimeForScrolling
 * returns the same duration for any distance. A short step and a long step therefore take the same
 * time.
 */
package com.zalrilor.onehundredpicsquiz;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * A LinearLayoutManager whose smooth scrolls take a set time in milliseconds.
 */
public class SmoothLinearLayoutManager extends LinearLayoutManager {
    private final int duration;

    public SmoothLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int duration) {
        super(context, orientation, reverseLayout);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int calculateTimeForScrolling(int dx) {
                // The pixel distance dx is ignored.
                return duration;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
