/*
 * Handles the answer to a VAT value update sent by VatValueListener. On success it copies the sent
 * integer into setting.vat, shows it with a percent sign as the summary, saves the session and
 * toasts success. On failure it only toasts an error. The dialog closes either way.
 */
package vn.lordarel.cashiers.ui.main.fragment.setting

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashiers.util.extension.numberFormat

class VatValueConfirm internal constructor(private val parent: VatValueListener, private val sendValue: SendInformationQRCode) : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        if (isSuccess) {
            // The cast holds because VatValueListener builds sendValue from an Int; for example 10
            // is stored as 10.0.
            parent.setting.vat = (sendValue.value as Int).toDouble()
            parent.fragment.mVAT.summary = parent.setting.vat.numberFormat() + "%"
            parent.fragment.preferencesHelper.putSessionSetting(parent.session)
            parent.fragment.rootActivity
                    .showToast(parent.fragment.resources.getString(R.string.cap_nhat_du_lieu_thanh_cong), false, 2)
        } else
            parent.fragment.rootActivity
                    .showToast(parent.fragment.resources.getString(R.string.thong_bao_loi_xu_ly_du_lieu), false, 1)
        parent.dialog.dismiss()
    }
}
