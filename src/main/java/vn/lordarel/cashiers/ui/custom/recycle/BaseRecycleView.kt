package vn.lordarel.cashiers.ui.custom.recycle

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.lordarel.cashiers.ui.custom.recycle.loadmore.OnEndlessScrolling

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
