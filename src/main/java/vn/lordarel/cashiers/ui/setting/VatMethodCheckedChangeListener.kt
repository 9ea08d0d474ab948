/*
 * Translates the checked radio button into a VAT method code, writes it into a shared IntRef, then
 * enables the rate field to match.
 */
package vn.lordarel.cashiers.ui.setting

import android.widget.EditText
import android.widget.RadioGroup

import kotlin.jvm.internal.Ref

import vn.lordarel.cashiers.R

internal class VatMethodCheckedChangeListener(
        private val vatMethod: Ref.IntRef,
        private val edtValue: EditText
) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Any other id, including -1 for a cleared group, maps to 0.
        vatMethod.element = when (checkedId) {
            R.id.radioForEachProduct -> 1
            R.id.radioPriceIncludeVat -> 2
            else -> 0
        }
        // The VAT rate can only be edited when method 0 is selected
        edtValue.isEnabled = vatMethod.element == 0
    }
}
