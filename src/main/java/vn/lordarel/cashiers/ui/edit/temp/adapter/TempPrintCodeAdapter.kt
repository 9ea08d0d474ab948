package vn.lordarel.cashiers.ui.edit.temp.adapter

import android.app.Activity
import javax.inject.Inject
import vn.lordarel.cashiers.data.model.PrintCode
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.edit.temp.adapter.delegate.TempPrintCodeAdapterDelegate

/**
 * The placeholder codes with what each stands for; a tap gives action the code.
 */
class TempPrintCodeAdapter @Inject constructor(private val activity: Activity) : BaseRecycleAdapter() {
    fun listener(action: (PrintCode) -> Unit): TempPrintCodeAdapter {
        delegateManager.addDelegate(TempPrintCodeAdapterDelegate(activity, action))
        return this
    }
}
