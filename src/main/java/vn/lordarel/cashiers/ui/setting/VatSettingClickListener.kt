/*
 * Sends one VAT setting to the server when the dialog's confirm button is clicked: the typed rate
 * under method 0 if it changed, otherwise the method taken from the shared IntRef. On success the
 * callback updates the in-memory Settings, passes a display label to doAction, saves the session
 * and shows a toast; on failure it shows an error toast. Both outcomes dismiss the dialog.
 */
package vn.lordarel.cashiers.ui.setting

import android.view.View
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog

import kotlin.jvm.internal.Ref

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashiers.data.model.Session
import vn.lordarel.cashiers.data.model.Settings
import vn.lordarel.cashiers.util.extension.convertToInt
import vn.lordarel.cashiers.util.extension.numberFormat

internal class VatSettingClickListener(private val settingActivity: SettingActivity, private val vatMethod: Ref.IntRef, private val edtValue: EditText,
                                       private val setting: Settings, private val doAction: (text: String) -> Unit,
                                       private val session: Session, private val dialog: MaterialDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The rate is sent only under method 0, and only when the typed whole number differs from
        // setting.vat. A stored 10.5 and a typed 10 differ.
        if (vatMethod.element == 0 && edtValue.text.convertToInt().toDouble() != setting.vat) {
            // The rate goes out as an Int, so this path only ever stores a whole-number rate.
            val vat = edtValue.text.convertToInt()
            val code = SendInformationQRCode("VAT", vat)
            settingActivity.presenter.updateSingleFeatureConfiguration(code) { isSuccess ->
                if (isSuccess) {
                    // code.value is the Int set above; for example a typed 8 becomes setting.vat
                    // 8.0.
                    setting.vat = (code.value as Int).toDouble()
                    val rate = setting.vat.numberFormat() + "%"
                    doAction(rate)
                    // Saving waits for the server's success, so a failed update leaves stored
                    // preferences as they were.
                    settingActivity.preferencesHelper.putSessionSetting(session)
                    settingActivity.showToast(settingActivity.resources.getString(R.string.cap_nhat_du_lieu_thanh_cong), false, 2)
                } else {
                    settingActivity.showToast(settingActivity.resources.getString(R.string.thong_bao_loi_xu_ly_du_lieu), false, 1)
                }
                dialog.dismiss()
            }
        } else {
            // Reached for methods 1 and 2, and for method 0 when the typed rate matches
            // setting.vat, in which case method 0 is re-sent.
            val code = SendInformationQRCode("VATMethod", vatMethod.element)
            settingActivity.presenter.updateSingleFeatureConfiguration(code) { isSuccess ->
                if (isSuccess) {
                    setting.VATMethod = vatMethod.element
                    // Method 0 labels with the rate, for example 10%.
                    val rate = when (vatMethod.element) {
                        1 -> settingActivity.resources.getString(R.string.vat_tinh_theo_tung_san_pham)
                        2 -> settingActivity.resources.getString(R.string.gia_ban_bao_gom_vat)
                        else -> setting.vat.numberFormat() + "%"
                    }
                    doAction(rate)
                    settingActivity.preferencesHelper.putSessionSetting(session)
                    settingActivity.showToast(settingActivity.resources.getString(R.string.cap_nhat_du_lieu_thanh_cong), false, 2)
                } else {
                    settingActivity.showToast(settingActivity.resources.getString(R.string.thong_bao_loi_xu_ly_du_lieu), false, 1)
                }
                dialog.dismiss()
            }
        }
    }
}
