/*
 * Shortcuts to the views of the fragment_supplier_group_list layout, each found by findViewById
 * under the receiver View on every read. They reach only views inside that receiver's subtree, so
 * call them on the view the layout was inflated into.
 */
package kotlinx.android.synthetic.main.fragment_supplier_group_list.view

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView

/**
 * The views of layout fragment_supplier_group_list, found under a View.
 */
val View.recycleList: BaseRecycleView
    get() = findViewById(R.id.recycleList)

val View.swipeContainer: SwipeRefreshLayout
    get() = findViewById(R.id.swipeContainer)

val View.addNewView: View
    get() = findViewById(R.id.addNewView)

/**
 * Shares its name and id with the one in fragment_kichen_detail.view; the import decides which a
 * file uses.
 */
val View.progressLoading: View
    get() = findViewById(R.id.progressLoading)

val View.imageDataNotResult: View
    get() = findViewById(R.id.imageDataNotResult)
