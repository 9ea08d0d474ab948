/*
 * Opens the activity's date dialog when the birthday button is tapped, then stores the picked date
 * on the fragment and writes its formatted text onto the btnBirthday button.
 */
package vn.lordarel.cashiers.ui.partner.fragment.detail

import android.view.View
import android.widget.Button
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.util.extension.convertToStringDateFormat

internal class BirthdayClickListener(private val fragment: PartnerDetailFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.baseActivity.showDialogDateV2(false) {
            fragment.dateOfBirth = it
            fragment.view!!.findViewById<Button>(R.id.btnBirthday)
                ?.text = fragment.dateOfBirth?.convertToStringDateFormat()
        }
    }
}
