package vn.lordarel.cashiers.ui.voucherV2

import android.os.Bundle
import vn.lordarel.cashiers.data.model.VoucherResult
import vn.lordarel.cashiers.ui.basic.ActivityView
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

/**
 * Contract between the voucher settings screen and its presenter; VoucherSettingV2Activity
 * implements View, and VoucherSettingV2Presenter implements Presenter.
 */
object VoucherSettingV2Contract {
    interface View : MvpView, ActivityView {
        /** Shows the list of vouchers again, fresh from the server. */
        fun goToFragment(bundle: Bundle)
        fun goToAddNewFragment()
        fun goToVoucherDetailFragment(voucherResult: VoucherResult)
    }

    abstract class Presenter : BasePresenter<View>() {
        /** Fetches the server's vouchers for onLoaded; a failure is told on the screen. */
        abstract fun getVouchers(onLoaded: (List<VoucherResult>) -> Unit)
    }
}
