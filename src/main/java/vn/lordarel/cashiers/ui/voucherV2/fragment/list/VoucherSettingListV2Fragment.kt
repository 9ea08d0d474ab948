/*
 * Lists the server's vouchers. setLayout injects the presenter and adapter from the activity
 * component. createVariableView wires row taps and the add button to the host activity.
 * createVariableNormal asks the presenter for the list and hands it to the adapter.
 */
package vn.lordarel.cashiers.ui.voucherV2.fragment.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.voucherV2.VoucherSettingV2Contract
import vn.lordarel.cashiers.ui.voucherV2.VoucherSettingV2Presenter
import vn.lordarel.cashiers.ui.voucherV2.fragment.list.adapter.VoucherSettingAdapter
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * The server's vouchers; a tap on one opens it, the add button opens the form for a new one.
 */
class VoucherSettingListV2Fragment : BaseFragment() {
    @Inject
    lateinit var presenter: VoucherSettingV2Presenter

    @Inject
    lateinit var adapter: VoucherSettingAdapter

    override fun createVariableStart(bundle: Bundle) {
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Must run before presenter or adapter is read; either is lateinit and throws if read
        // unset.
        baseActivity.activityComponent.inject(this)
        return inflater.inflate(R.layout.fragment_voucher_setting_list, container, false)
    }

    override fun createVariableView(view: View?, savedInstanceState: Bundle?) {
        // Throws ClassCastException unless the host activity implements
        // VoucherSettingV2Contract.View.
        val parent = baseActivity as VoucherSettingV2Contract.View
        val recycleVoucher = requireView().findViewById<BaseRecycleView>(R.id.recycleVoucherV2)
        // setListener registers the row delegate and returns the same adapter, so it can be
        // assigned in one step.
        recycleVoucher.adapter = adapter.setListener { parent.goToVoucherDetailFragment(it) }
        recycleVoucher.initLinearLayoutManager()
        requireView().findViewById<View>(R.id.btnAddVoucherV2).setOnClickListener { parent.goToAddNewFragment() }
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
        // A screen refused to the user closes without asking the server.
        if (!baseActivity.isFinishing) {
            // The result is copied into a mutable list for the adapter. On a failed fetch the list
            // stays as it was, and the presenter shows the error as a toast.
            presenter.getVouchers { adapter.list = it.toMutableList() }
        }
    }

    override fun createVariableReload(bundle: Bundle) {
    }
}
