package vn.lordarel.cashiers.ui.custom.recycle

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.lordarel.cashiers.ui.custom.recycle.listener.StartSnapHelper
import vn.lordarel.cashiers.ui.custom.recycle.loadmore.OnEndlessScrolling
import vn.lordarel.cashierspos365.util.extension.convertDpToPixel

class BaseRecycleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {
    private var endlessScrolling: EndlessScrolling? = null

    /**
     * Lays the rows out in one line; with isSetAdapter the current adapter is set again so it
     * binds under the new layout.
     */
    fun initLinearLayoutManager(orientation: Int = VERTICAL, isReverseLayout: Boolean = false, isSetAdapter: Boolean = true) {
        layoutManager = LinearLayoutManager(context, orientation, isReverseLayout)
        if (isSetAdapter) adapter = adapter
    }

    /**
     * Lays the rows out in spanCount columns, each row itemWidth pixels wide with space dp before
     * it and above it.
     */
    fun initGridLayoutManager(spanCount: Int, space: Int, itemWidth: Int, isReverseLayout: Boolean = false, isStackFromEnd: Boolean = false) {
        layoutManager = GridLayoutManager(context, spanCount, VERTICAL, isReverseLayout).apply { stackFromEnd = isStackFromEnd }
        val spacePx = space.convertDpToPixel(resources)
        addItemDecoration(object : ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
                view.layoutParams.width = itemWidth
                outRect.set(spacePx, spacePx, 0, 0)
            }
        })
    }

    /** Takes off the spacing that an earlier init added. */
    fun removeItemDecor() {
        while (itemDecorationCount > 0) removeItemDecorationAt(0)
    }

    fun attachStartSnapHelper(helper: StartSnapHelper) {
        helper.attachToRecyclerView(this)
    }

    fun setOnEndlessScrolling(listener: OnEndlessScrolling) {
        endlessScrolling?.let { removeOnScrollListener(it) }
        endlessScrolling = EndlessScrolling(listener).also { addOnScrollListener(it) }
    }

    /**
     * Starts the page count again, for a list that was loaded anew.
     */
    fun resetEndlessScrolling() {
        endlessScrolling?.reset()
    }

    /**
     * Asks for the next page when the last row comes into view, once per list size, never while
     * the list is empty.
     */
    private class EndlessScrolling(private val listener: OnEndlessScrolling) : OnScrollListener() {
        private var page = 0
        private var requestedAt = -1

        fun reset() {
            page = 0
            requestedAt = -1
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val count = manager.itemCount
            if (count > 0 && count != requestedAt && manager.findLastVisibleItemPosition() >= count - 1) {
                requestedAt = count
                page++
                listener.loadNextPage(page, count, recyclerView)
            }
        }
    }
}
