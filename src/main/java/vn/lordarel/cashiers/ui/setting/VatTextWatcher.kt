package vn.lordarel.cashiers.ui.setting

import android.text.Editable
import android.text.TextWatcher

import kotlin.jvm.internal.Ref

import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashiers.data.model.Session
import vn.lordarel.cashiers.data.model.Settings
import vn.lordarel.cashiers.util.extension.convertTextDecimalToDouble

class VatTextWatcher(private val settingActivity: SettingActivity, private val setting: Settings, private val vatMethod: Ref.IntRef, private val session: Session) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // This runs after each edit and reads the new text. It acts only when the stored method
        // is not 0 and that text differs from the stored rate.
        if (s.toString().convertTextDecimalToDouble() != setting.vat && setting.VATMethod != 0) {
            val code = SendInformationQRCode("VATMethod", vatMethod.element)
            // The session takes the method only when the server accepts it.
            settingActivity.presenter.updateSingleFeatureConfiguration(code) { isSuccess ->
                if (isSuccess) {
                    setting.VATMethod = code.value as Int
                    settingActivity.preferencesHelper.putSessionSetting(session)
                }
            }
        }
    }
}
