/*
 * Recycler adapter for the voucher list. Rows are drawn by VoucherSettingAdapterDelegate, which is
 * only added when setListener is called.
 */
package vn.lordarel.cashiers.ui.voucherV2.fragment.list.adapter

import android.app.Activity
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import javax.inject.Inject
import vn.lordarel.cashiers.data.model.VoucherResult
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.voucherV2.fragment.list.adapter.delegates.VoucherSettingAdapterDelegate

class VoucherSettingAdapter @Inject constructor(private val mActivity: Activity) : BaseRecycleAdapter() {
    fun setListener(clickItem: (VoucherResult) -> Unit): VoucherSettingAdapter {
        // The unchecked cast lets the List<*> delegate register with the manager's List<Any> type.
        delegateManager.addDelegate(VoucherSettingAdapterDelegate(mActivity, clickItem) as AdapterDelegate<List<Any>>)
        return this
    }
}
