/*
 * Applies the result of a VAT method update. On success it stores the method, saves the session,
 * enables the value field only for method 0, toasts success and records the accepted button. On
 * failure it rechecks the previous button and toasts an error. No dialog is dismissed here.
 */
package vn.lordarel.cashiers.ui.main.fragment.setting

import vn.lordarel.cashiers.R

class VatMethodConfirm internal constructor(private val parent: VatMethodCheckedListener, private val vatMethod: Int, private val checkedId: Int) : (Boolean) -> Unit  {
    override fun invoke(isSuccess: Boolean) {
        if (isSuccess) {
            parent.setting.VATMethod = vatMethod
            parent.fragment.preferencesHelper.putSessionSetting(parent.session)
            parent.edtValue.isEnabled = parent.setting.VATMethod == 0
            parent.fragment.rootActivity
                    .showToast(parent.fragment.resources.getString(R.string.cap_nhat_du_lieu_thanh_cong), false, 2)
            // This runs only on success, so a refused choice never becomes the target of later
            // rollbacks or repeat checks.
            parent.oldCheckId.element = checkedId
        } else {
            // This fires onCheckedChanged for the refused button it unchecks, then for oldCheckId:
            // both return early.
            parent.rgMethod.check(parent.oldCheckId.element)
            parent.fragment.rootActivity
                    .showToast(parent.fragment.resources.getString(R.string.thong_bao_loi_xu_ly_du_lieu), false, 1)
        }
    }
}
