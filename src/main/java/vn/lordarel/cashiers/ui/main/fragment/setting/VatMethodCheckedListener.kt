/*
 * Turns a change of the VAT method radio group into a single feature update sent under the
 * "VATMethod" key. A VatMethodConfirm callback handles the result and receives both the numeric
 * code and the checked id. oldCheckId is a shared mutable holder: the callback writes it on
 * success and reads it to roll back on failure, and this listener compares against it to skip
 * repeats.
 */
package vn.lordarel.cashiers.ui.main.fragment.setting

import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup

import kotlin.jvm.internal.Ref

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashiers.data.model.Session
import vn.lordarel.cashiers.data.model.Settings

class VatMethodCheckedListener internal constructor(internal val fragment: SettingFragment,
                                                    internal val oldCheckId: Ref.IntRef,
                                                    internal val setting: Settings,
                                                    internal val session: Session,
                                                    internal val edtValue: EditText,
                                                    internal val rgMethod: RadioGroup) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // Stops a second request when the group is reset to the accepted button, as the rollback
        // in VatMethodConfirm does, and when that reset first unchecks the refused button.
        if (checkedId == oldCheckId.element || group.findViewById<RadioButton>(checkedId)?.isChecked == false)
            return
        val value: Int
        // Any id other than the two named buttons maps to 0, the only code for which
        // VatMethodConfirm enables edtValue.
        when (checkedId) {
            R.id.radioForEachProduct -> value = 1
            R.id.radioPriceIncludeVat -> value = 2
            else -> value = 0
        }
        val sendValue = SendInformationQRCode("VATMethod", value)
        fragment.rootActivity.presenter.updateSingleFeatureConfiguration(sendValue, VatMethodConfirm(this, value, checkedId))
    }
}
