/*
 * Reads the point value typed in the redeem dialog and sends it as the PointToValue setting. The
 * reply goes to ChoosePointRedeemResult.
 */
package vn.lordarel.cashiers.ui.main.fragment.setting

import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashiers.data.model.Session
import vn.lordarel.cashiers.data.model.Settings
import vn.lordarel.cashiers.util.extension.convertTextDecimalToDouble

/**
 * OK of the point redeem dialog: sends what one point is worth.
 */
class ChoosePointRedeemListener internal constructor(internal val fragment: SettingFragment, internal val edtValue: EditText, internal val setting: Settings, internal val session: Session, internal val dialog: MaterialDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        // Parsed through convertTextDecimalToDouble and then narrowed to Float, so digits beyond
        // Float precision are lost.
        val newValue = edtValue.text.toString().convertTextDecimalToDouble().toFloat()
        // newValue is also handed to the result handler, so it gets exactly the value that was
        // sent.
        fragment.rootActivity.presenter.updateSingleFeatureConfiguration(SendInformationQRCode("PointToValue", newValue), ChoosePointRedeemResult(this, newValue))
    }
}
