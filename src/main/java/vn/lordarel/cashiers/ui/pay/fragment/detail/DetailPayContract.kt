package vn.lordarel.cashiers.ui.pay.fragment.detail

import vn.lordarel.cashiers.data.model.Voucher
import vn.lordarel.cashiers.ui.pay.PayPresenter
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object DetailPayContract {
    interface View : MvpView {
        val parentPresenter: PayPresenter

        fun countVoucherApply(count: Int)
    }

    abstract class Presenter : BasePresenter<View>() {
        /** Takes the voucher off the bill when it is on it, else puts it on. */
        abstract fun addOrRemoveVoucher(voucher: Voucher)

        abstract fun voucherExist(voucher: Voucher): Boolean
    }
}
