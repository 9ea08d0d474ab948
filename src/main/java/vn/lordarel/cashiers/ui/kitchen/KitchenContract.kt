/*
 * Defines the contract between the kitchen screen and its presenter. The View interface covers
 * drawer navigation, the progress dialog, product dialogs and print-result messages. The abstract
 * Presenter is bound to that View through BasePresenter. Asynchronous results come back to callers
 * through the lambda parameters rather than return values.
 */
package vn.lordarel.cashiers.ui.kitchen

import androidx.appcompat.app.ActionBarDrawerToggle
import com.google.android.material.navigation.NavigationView
import vn.lordarel.cashiers.data.CashiersService
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashiers.data.model.TreeView
import vn.lordarel.cashiers.ui.basic.ActivityView
import vn.lordarel.cashierspos365.ui.basic.BaseActivity
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object KitchenContract {

    interface View : MvpView, ActivityView {

        fun setupHeaderView()
        fun displayNavigation()
        fun setupDrawerContent(navigationView: NavigationView)
        fun setupDrawerToggle(): ActionBarDrawerToggle
        fun reloadSyncData()
        fun updateUIPercentGuideLine(isCashier: Boolean)
        fun displayProgressDialog(isShow: Boolean)
        /**
         * Each product dialog receives a Product and a callback that takes a Product, so the
         * caller decides what happens with the dialog's result.
         */
        fun showExpandedDialog(position: Int, product: Product, doSomething: (Product) -> Unit)
        fun showQuickNote(product: Product, doSomething: (Product) -> Unit)
        fun showChooseUnit(position: Int, product: Product, doSomething: (Product) -> Unit)
        fun goKitchenDetailFragment()
        fun showMessagePrintCookDone()
        fun showMessagePrintCookDoned()
    }
    /**
     * Callers depend on this abstract type, so any implementation must supply all five operations
     * declared below.
     */
    abstract class Presenter : BasePresenter<View>() {
        abstract fun loadJsonContent(roomId: Int, position: String, doSomething: (ServerEvents) -> Unit, updateTreeViewName: (TreeView) -> Unit)
        abstract fun updateServerEvents(serverEvents: ServerEvents)
        abstract fun pingSession(activity: BaseActivity, doSomething: () -> Unit)
        abstract fun logout(action: () -> Unit)
        abstract fun syncData(service: CashiersService, doAction: () -> Unit)
    }
}
