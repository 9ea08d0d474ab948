package vn.lordarel.cashiers.ui.custom.recycle.loadmore

import androidx.recyclerview.widget.RecyclerView

/**
 * Told by BaseRecycleView when the list is scrolled near its end.
 */
interface OnEndlessScrolling {
    fun loadNextPage(page: Int, totalItemsCount: Int, view: RecyclerView)

    fun resetEndless() {}
}
