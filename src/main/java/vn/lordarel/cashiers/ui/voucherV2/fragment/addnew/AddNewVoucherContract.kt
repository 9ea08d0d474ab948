package vn.lordarel.cashiers.ui.voucherV2.fragment.addnew

import vn.lordarel.cashiers.data.model.VoucherPostServer
import vn.lordarel.cashiers.ui.voucherV2.VoucherSettingV2Activity
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

/**
 * Contract between the add-voucher form and its presenter; AddNewVoucherFragment implements View,
 * and AddNewVoucherPresenter implements Presenter.
 */
object AddNewVoucherContract {
    interface View : MvpView {
        val parent: VoucherSettingV2Activity
    }

    abstract class Presenter : BasePresenter<View>() {
        /** Sends the voucher to the server; actionDone runs once it is stored. */
        abstract fun postOnServer(voucherPostServer: VoucherPostServer, actionDone: () -> Unit)
    }
}
