/*
 * Declares the contract between the main screen and its presenter. View lists what the presenter
 * can show: the offline count, the branch name, progress, a new version and QR payments. Presenter
 * lists the actions the screen asks for. Presenter extends BasePresenter over View, so an
 * implementation answers each action by calling back into the attached view.
 */
package vn.lordarel.cashiers.ui.main

import android.app.Activity
import vn.lordarel.cashiers.data.CashiersService
import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashiers.ui.basic.ActivityView
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object MainContract {
    interface View : MvpView, ActivityView {
        fun updateCloudOffline(count: Int)
        fun updateBranch(branchName: String)
        fun showImageMoreBranch(isShow: Boolean)
        fun reloadDataWhenChangeBranch()
        fun displayProgressDialog(isShow: Boolean)
        fun showMessageCheckInternet()
        fun showNewVersion(version: String)
        /**
         * Called once for each payment that checkQRCodePayment reports.
         */
        fun showQRCodePayment(code: String, amount: Double)
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun ping(activity: Activity)
        abstract fun checkQRCodePayment()
        abstract fun getCurrentBranch()
        abstract fun changeBranch(branchId: Int, service: CashiersService?)
        abstract fun loadOfflineData()
        abstract fun sendOfflineData()
        abstract fun syncData(service: CashiersService)
        /**
         * installedVersion is compared with the store's version by AppStore.isNewer in
         * MainPresenter.
         */
        abstract fun checkNewVersion(installedVersion: String)
        abstract fun logout(action: () -> Unit)
        abstract fun updateSingleFeatureConfiguration(code: SendInformationQRCode, callback: (Boolean) -> Unit)
    }
}
