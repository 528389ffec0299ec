/*
 * A LinearLayoutManager that lets callers switch horizontal scrolling off and makes
 * smoothScrollToPosition bring the target item's start edge to the start of the list, instead of
 * the default of scrolling only as far as needed to show it.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CustomGridLayoutManager extends LinearLayoutManager {

    private boolean isScrollEnabled = true;

    public CustomGridLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setScrollEnabled(boolean flag) {
        this.isScrollEnabled = flag;
    }

    public String TAG = "debug_viewHolder_crash";
    @Override
    public boolean canScrollHorizontally() {
        // Only horizontal scrolling is gated; vertical behaviour is inherited unchanged.
        return isScrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built for each request, targeting the given adapter position.
        TopSmoothScroller topSmoothScroller = new TopSmoothScroller(recyclerView.getContext());
        topSmoothScroller.setTargetPosition(position);
        startSmoothScroll(topSmoothScroller);
    }


    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }

    private class TopSmoothScroller extends LinearSmoothScroller {
        TopSmoothScroller(Context context) {
            super(context);
        }

        // 将目标项对齐到顶部
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Ignores snapPreference and returns the offset that moves the item's start onto the
            // box start; an item starting at 120px in a box starting at 0 gives -120.
            return (boxStart - viewStart);
        }
    }
}
