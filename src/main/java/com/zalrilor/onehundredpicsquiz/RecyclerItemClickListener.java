/*
 * On each ACTION_DOWN, remembers the child under the finger and its adapter position. Every event
 * is then passed to a GestureDetector, whose tap and long-press callbacks report that remembered
 * child. Events are never consumed, so the RecyclerView still scrolls normally and receives every
 * touch.
 */
package com.zalrilor.onehundredpicsquiz;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports taps and long presses on a RecyclerView's items, with the item's adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    /**
     * The methods do nothing by default, so a caller overrides only the one it needs.
     */
    public static class SimpleOnItemClickListener {
        public void onItemClick(View childView, int position) {
        }

        public void onItemLongPress(View childView, int position) {
        }
    }

    private final GestureDetector gestureDetector;
    private View childView;
    private int childPosition;

    public RecyclerItemClickListener(Context context, final SimpleOnItemClickListener listener) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A touch that landed between items leaves childView null, and then nothing is
                // reported.
                if (childView != null) {
                    listener.onItemClick(childView, childPosition);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (childView != null) {
                    listener.onItemLongPress(childView, childPosition);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            childView = view.findChildViewUnder(e.getX(), e.getY());
            // When no child is under the finger, the position is NO_POSITION.
            childPosition = childView == null ? RecyclerView.NO_POSITION : view.getChildAdapterPosition(childView);
        }
        gestureDetector.onTouchEvent(e);
        // Returning false leaves the touch stream with the RecyclerView.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
