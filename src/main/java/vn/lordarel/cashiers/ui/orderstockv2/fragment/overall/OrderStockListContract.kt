package vn.lordarel.cashiers.ui.orderstockv2.fragment.overall

import androidx.appcompat.widget.SearchView
import vn.lordarel.cashiers.data.model.SupplierResult
import vn.lordarel.cashiers.ui.basic.fragment.FragmentView
import vn.lordarel.cashiers.ui.orderstockv2.OrderStockActivity
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object OrderStockListContract {
    interface View : MvpView, FragmentView {
        fun showOrderStockList(listData: List<Any>, isFirst: Boolean)

        fun showProgress(isShow: Boolean)

        fun showRefreshing(isShow: Boolean)

        fun updateUiByResult(isEmpty: Boolean, isFirst: Boolean)

        fun getParent(): OrderStockActivity

        /** Loads the first page anew with this filter, kept for the next pages, in the chosen sort. */
        fun filter(filter: String)
    }

    abstract class Presenter : BasePresenter<View>() {
        /** A page of purchases from offset; orderbyDocumentDate groups them under their import days. */
        abstract fun loadOrderStock(
            offset: Int, isFirst: Boolean, productCode: String?, filter: String, orderbyDocumentDate: Boolean = true
        )

        abstract fun searchOrderStock(searchView: SearchView)

        abstract fun loadSupplierList(keySearch: String, offset: Int, actionDone: (List<SupplierResult>) -> Unit)
    }
}

/** The screen that holds the list, as its callers name it. */
val OrderStockListContract.View.parent: OrderStockActivity
    get() = getParent()
