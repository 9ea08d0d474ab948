/*
 * Applies the server's answer to a point-redeem change. On success it stores newValue in the
 * shared setting, saves the session and rewrites the preference summary; on failure it shows an
 * error toast. The dialog is dismissed either way.
 */
package vn.lordarel.cashiers.ui.main.fragment.setting

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.util.extension.numberFormat

class ChoosePointRedeemResult internal constructor(private val parent: ChoosePointRedeemListener, private val newValue: Float) : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        if (isSuccess) {
            parent.setting.pointToValue = newValue
            parent.fragment.preferencesHelper.putSessionSetting(parent.session)
            val currency = parent.fragment.preferencesHelper.currencyUnit

            // The summary reads back the pointToValue just assigned, so it shows the accepted
            // value with the saved currency unit.
            parent.fragment.mPointRedeem.summary = (parent.fragment.resources.getString(R.string.su_dung_1_diem) + " " +
                    parent.setting.pointToValue.numberFormat() + " " + currency)
        } else
            parent.fragment.rootActivity
                    .showToast(parent.fragment.resources.getString(R.string.thong_bao_loi_xu_ly_du_lieu), false, 1)
        parent.dialog.dismiss()
    }
}
