/*
 * Blocks touches on the view it is set on: each touch shows a toast and returns true, so the event
 * is consumed and goes no further.
 */
package vn.lordarel.cashiers.ui.pay.fragment.payment

import android.view.MotionEvent
import android.view.View
import vn.lordarel.cashiers.R
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

class PaymentFragmentQrTouchListener(private val activity: BaseActivity) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        activity.showToast(R.string.quet_ma_QR_va_doi_thanh_toan, false, 4)
        return true
    }
}
