package vn.lordarel.cashiers.ui.orderstockv2.fragment.detail

import vn.lordarel.cashiers.data.model.OrderStockListDetailResult
import vn.lordarel.cashiers.ui.basic.fragment.FragmentView
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object OrderStockDetailContract {
    interface View : MvpView, FragmentView {
        fun showDetail(lines: List<OrderStockListDetailResult>)

        fun showError(message: String)
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun loadDetail(orderStockId: Int)
    }
}
