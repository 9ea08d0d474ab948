package vn.lordarel.cashiers.ui.setting

import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashiers.ui.basic.ActivityView
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object SettingContract {
    interface View : MvpView, ActivityView

    abstract class Presenter : BasePresenter<View>() {
        abstract fun updateSingleFeatureConfiguration(code: SendInformationQRCode, callback: (Boolean) -> Unit)
    }
}
