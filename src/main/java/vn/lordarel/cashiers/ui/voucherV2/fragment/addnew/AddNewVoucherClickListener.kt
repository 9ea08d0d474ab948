/*
 * Validates the add-new voucher form on click and posts fragment.voucherPostServer through the
 * fragment's presenter only if every check passes. PostVoucherDoneAction is the callback for a
 * successful post. The checks run in order and stop at the first failure, each showing a toast.
 */
package vn.lordarel.cashiers.ui.voucherV2.fragment.addnew

import android.view.View
import android.widget.EditText
import java.util.Calendar
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.util.extension.convertTimeZoneToDateTime

class AddNewVoucherClickListener(val fragment: AddNewVoucherFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val edtCodeVoucherV2 = fragment.requireView().findViewById<EditText>(R.id.edtCodeVoucherV2)
        // A code made only of spaces counts as missing, so "   " is rejected here.
        if (edtCodeVoucherV2.text.isNullOrBlank()) {
            fragment.parent.showToast(
                String.format(
                    fragment.getString(R.string.vui_long_nhap_ffs),
                    fragment.getString(R.string.voucher_ma_giam_gia)
                ), false, 1
            )
            return
        }

        // With an empty expiry date the date check is skipped and the voucher goes straight to
        // posting.
        if (fragment.voucherPostServer.expiryDate.isNotEmpty()) {
            val date = convertTimeZoneToDateTime(fragment.voucherPostServer.expiryDate)
            val currentTime = Calendar.getInstance()
            // before() is strict: an expiry a minute earlier than now is rejected, while one equal
            // to or later than now passes.
            if (date.before(currentTime.time)) {
                fragment.parent.showToast(R.string.ngay_het_han_khong_hop_le, true, 1)
                return
            }
        }

        fragment.presenter.postOnServer(
            fragment.voucherPostServer, PostVoucherDoneAction(this)
        )
    }
}
