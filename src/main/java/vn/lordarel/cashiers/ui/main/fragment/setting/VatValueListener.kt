/*
 * On click, reads the VAT field as an integer and sends it under the "VAT" key as a single feature
 * update. VatValueConfirm receives this same sendValue, so the stored value matches what was sent.
 * The dialog stays open until that callback dismisses it.
 */
package vn.lordarel.cashiers.ui.main.fragment.setting

import android.view.View
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog

import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashiers.data.model.Session
import vn.lordarel.cashiers.data.model.Settings
import vn.lordarel.cashiers.util.extension.convertToInt

class VatValueListener internal constructor(internal val fragment: SettingFragment, internal val edtValue: EditText, internal val setting: Settings, internal val session: Session, internal val dialog: MaterialDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        val value = edtValue.text.convertToInt()
        val sendValue = SendInformationQRCode("VAT", value)
        fragment.rootActivity.presenter.updateSingleFeatureConfiguration(sendValue, VatValueConfirm(this, sendValue))
    }
}
