/*
 * Shows one voucher, read-only. createVariableStart casts the Serializable under "bundle_object"
 * to VoucherResult. createVariableView fills four labelled text views from it. onSaveInstanceState
 * writes it back under the same key.
 */
package vn.lordarel.cashiers.ui.voucherV2.fragment.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.VoucherResult
import vn.lordarel.cashiers.ui.voucherV2.fragment.list.adapter.delegates.valueText
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * One voucher, handed in under "bundle_object": code, value, created and expiry dates.
 */
class VoucherSettingDetailV2Fragment : BaseFragment() {
    /**
     * lateinit: createVariableStart must set it before createVariableView or onSaveInstanceState
     * reads it, or the read throws.
     */
    private lateinit var mVoucherResult: VoucherResult

    override fun createVariableStart(bundle: Bundle) {
        // A missing key gives null and another type fails the cast, so either case throws here.
        mVoucherResult = bundle.getSerializable("bundle_object") as VoucherResult
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_voucher_setting_detail, container, false)

    override fun createVariableView(view: View?, savedInstanceState: Bundle?) {
        fun show(id: Int, format: Int, value: String) {
            // getString formats the label resource with value as its one argument.
            requireView().findViewById<TextView>(id).text = getString(format, value)
        }
        show(R.id.tvVoucherCode, R.string.ma_voucher_ff1s, mVoucherResult.code)
        // valueText appends "%" to percentage values, so 10.0 as a percentage shows "10%".
        show(R.id.tvVoucherValue, R.string.gia_tri_ff1s, mVoucherResult.valueText())
        show(R.id.tvVoucherCreatedDate, R.string.ngay_tao_ff1s, mVoucherResult.createdDateDisplay)
        // An empty expiry display stands for a voucher with no expiry, which is shown with the
        // khong_thoi_han text.
        show(
            R.id.tvVoucherExpiryDate, R.string.ngay_het_han_ff1s,
            mVoucherResult.expiryDateDisplay.ifEmpty { getString(R.string.khong_thoi_han) }
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("bundle_object", mVoucherResult)
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
    }

    override fun createVariableReload(bundle: Bundle) {
    }
}
