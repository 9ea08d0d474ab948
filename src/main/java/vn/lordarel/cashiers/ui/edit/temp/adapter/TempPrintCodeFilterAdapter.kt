package vn.lordarel.cashiers.ui.edit.temp.adapter

import android.app.Activity
import javax.inject.Inject
import vn.lordarel.cashiers.data.model.PrintCode
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.edit.temp.adapter.delegate.TempPrintCodeFilterAdapterDelegate

/**
 * The codes that complete the one being typed; a tap gives action the code.
 */
class TempPrintCodeFilterAdapter @Inject constructor(private val activity: Activity) : BaseRecycleAdapter() {
    fun listener(action: (PrintCode) -> Unit): TempPrintCodeFilterAdapter {
        delegateManager.addDelegate(TempPrintCodeFilterAdapterDelegate(activity, action))
        return this
    }
}
