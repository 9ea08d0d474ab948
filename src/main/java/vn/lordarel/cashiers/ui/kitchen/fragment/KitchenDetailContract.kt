/*
 * Declares the view and presenter roles for the kitchen detail screen. The presenter loads the
 * kitchen lines and sends results back through the view's progress, sync-message and product-list
 * callbacks, while the view forwards user actions on single lines.
 */
package vn.lordarel.cashiers.ui.kitchen.fragment

import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.kitchen.KitchenActivity
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object KitchenDetailContract {
    interface View : MvpView {
        fun getParent(): KitchenActivity
        fun displayProgress(isShow: Boolean)
        fun updateUITimeData()
        fun syncMessage(isDone: Boolean = false)
        fun displayProgressDialog(isShow: Boolean)

        /**
         * Each call replaces both lists: the lines still to make and the lines made but not yet delivered.
         */
        fun showProduct(productDones: List<Product>, productDevs: List<Product>)
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun repeatLoadRoom()
        abstract fun loadRooms(idGroup: Int = 0, isLoadFirst: Boolean, isShowProgress: Boolean, typeClick: Int = 10)
        /**
         * The fragment passes isDev false for actions in the done list and true for actions in the
         * dev list, and passes isAll true only from each list's third listener.
         */
        abstract fun updateProductKitchen(product: Product, isDev: Boolean, isAll: Boolean = false)
    }
}
