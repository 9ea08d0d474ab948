/*
 * Shows editable additional-service rows in a list. setListener wraps the four row callbacks in
 * one AdditionalServiceAdapterDelegate and registers it with the inherited delegateManager, so it
 * has to run before rows are bound.
 */
package vn.lordarel.cashiers.ui.pay.fragment.adapter

import android.app.Activity
import javax.inject.Inject
import vn.lordarel.cashiers.data.model.AdditionalService
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.pay.fragment.adapter.delegates.AdditionalServiceAdapterDelegate

class AdditionalServiceAdapter @Inject constructor(
    val activity: Activity
) : BaseRecycleAdapter() {

    fun setListener(
        changeName: (position: Int, name: String) -> Unit,
        changeValue: (position: Int, value: Double) -> Unit,
        changeIsPercent: (position: Int, isPercent: Boolean) -> Unit,
        removeItem: (position: Int, additionalService: AdditionalService) -> Unit
    ): AdditionalServiceAdapter {
        delegateManager.addDelegate(
            AdditionalServiceAdapterDelegate(
                activity,
                changeName,
                changeValue,
                changeIsPercent,
                removeItem
            )
        )
        // Returning the adapter lets the setup call be chained right after injection.
        return this
    }
}
