/*
 * The purchase screen's contract. The presenter returns products at once, loads suppliers and
 * saves an order with its lines. The view gets the suppliers, the saved order and error messages
 * as text. This View extends only MvpView, not ActivityView.
 */
package vn.lordarel.cashiers.ui.edit.orderstockeditv2

import vn.lordarel.cashiers.data.model.OrderStockListDetailResult
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.SupplierResult
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object OrderStockEditContract {
    interface View : MvpView {
        fun showSuppliers(suppliers: List<SupplierResult>)

        fun showSaved(order: OrderStockResult)

        fun showError(message: String)
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun getProducts(): List<Product>

        abstract fun loadSupplierList()

        abstract fun saveOrderStock(order: OrderStockResult, lines: List<OrderStockListDetailResult>)
    }
}
