/*
 * Feeds one mixed list to three delegates, which handle purchase rows, day group headers and a
 * load-more row. Each delegate picks the items it recognises. Taps on purchase rows go to the
 * action set by listener.
 */
package vn.lordarel.cashiers.ui.orderstockv2.adapter

import android.app.Activity
import javax.inject.Inject
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.ui.custom.groupdelegates.GroupOrderStockDelegate
import vn.lordarel.cashiers.ui.custom.progress.LoadMoreDelegate
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.orderstockv2.adapter.delegate.OrderStockDelegate

/**
 * The purchases under their day headers, with a LoadMore row while a page loads.
 */
class OrderStockAdapter @Inject constructor(mActivity: Activity, mPreferencesHelper: PreferencesHelper) : BaseRecycleAdapter() {
    /**
     * Empty by default, so taps do nothing until listener is called.
     */
    private var action: (OrderStockResult) -> Unit = {}

    init {
        // Wrapped in a lambda that reads the action field at tap time, so a listener set after
        // construction is still the one called.
        delegateManager.addDelegate(OrderStockDelegate(mActivity, mPreferencesHelper) { action(it) })
        delegateManager.addDelegate(GroupOrderStockDelegate(mActivity))
        delegateManager.addDelegate(LoadMoreDelegate())
    }

    /** What a tap on a purchase does. */
    fun listener(action: (OrderStockResult) -> Unit): OrderStockAdapter {
        this.action = action
        return this
    }
}
