package vn.lordarel.cashiers.ui.voucherV2.fragment.addnew

import android.os.Bundle
import vn.lordarel.cashiers.R

/**
 * Runs once the server has stored the new voucher: says so and shows the list again, which now
 * holds it; on a wide screen the form beside the list starts empty for the next one.
 */
class PostVoucherDoneAction(private val listener: AddNewVoucherClickListener) : () -> Unit {
    override fun invoke() {
        val parent = listener.fragment.parent
        parent.showToast(R.string.them_moi_voucher_thanh_cong, false, 2)
        parent.goToFragment(Bundle())
        parent.handlerMultiUIwh960({ parent.goToAddNewFragment() }, {})
    }
}
