/*
 * Links the kitchen screen's three click callbacks to its row delegate. setListener builds a
 * KitchenAdapterDelegate from them, registers it with the inherited delegateManager, and returns
 * the adapter so the call can be chained.
 */
package vn.lordarel.cashiers.ui.kitchen.adapter

import android.app.Activity
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import javax.inject.Inject
import vn.lordarel.cashiers.data.model.KitchenPlus
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.kitchen.adapter.delegates.KitchenAdapterDelegate

class KitchenAdapter @Inject constructor(private val mActivity: Activity) : BaseRecycleAdapter() {
    fun setListener(
        clickItem: (KitchenPlus, Product) -> Unit,
        clickDone: (KitchenPlus, Product) -> Unit,
        clickDoneAll: (KitchenPlus, Product) -> Unit
    ): KitchenAdapter {
        // Each call registers one more delegate. The cast adapts the delegate's List<*> type to
        // the manager's List<Any> parameter.
        delegateManager.addDelegate(KitchenAdapterDelegate(mActivity,clickItem,clickDone,clickDoneAll) as AdapterDelegate<List<Any>>)
        return this
    }
}
