/*
 * Layout manager for vertical, non-reversed lists whose smoothScrollToPosition brings the target
 * row's top to the list's top.
 */
package dev.kiki.core.ui.scroller

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical LinearLayoutManager whose smooth scroll brings the target row to the top of the list.
 */
class LinearLayoutManagerWithSmoothScroller(context: Context) :
    LinearLayoutManager(context, VERTICAL, false) {

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State?,
        position: Int,
    ) {
        // A new scroller is made on every call, and its target is set before it starts, as
        // startSmoothScroll needs a target.
        val smoothScroller = TopSnappedSmoothScroller(recyclerView.context)
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    private class TopSnappedSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        /**
         * SNAP_TO_START aligns the row with the top instead of scrolling only until the row comes
         * into view.
         */
        override fun getVerticalSnapPreference(): Int = SNAP_TO_START
    }
}
