/*
 * Runs the main screen's actions off the main thread and hands most results back to the view on
 * the main thread. Each call wraps a DataManager, AppStore or CashiersService stream and
 * subscribes it on the io scheduler. It adds the subscription to one CompositeDisposable that
 * detachView clears. Failures are logged with Timber. A branch change or a sync also hides the
 * progress dialog on failure and shows the internet message. After a sync or a send of offline
 * data, loadOfflineData runs again to refresh the waiting count.
 */
package vn.lordarel.cashiers.ui.main

import android.app.Activity
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import timber.log.Timber
import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.CashiersService
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashiers.data.remote.AppStore
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class MainPresenter @Inject constructor(
    private val dataManager: DataManager,
    private val appStore: AppStore
) : MainContract.Presenter() {
    /**
     * Holds every subscription this presenter starts. clear() cancels them but leaves the
     * container usable, unlike dispose(), so calls made after the view attaches again are still
     * tracked.
     */
    private val mDisposables = CompositeDisposable()

    /**
     * Cancels every pending call, so none of their callbacks reach the view after it detaches.
     */
    override fun detachView() {
        super.detachView()
        mDisposables.clear()
    }

    /**
     * Keeps the session alive; a session the server has dropped ends in sign-in (the 401 reaches
     * BusEvent.AuthenticationError).
     */
    override fun ping(activity: Activity) {
        // Without a connection no ping is sent and nothing is logged.
        if (!CashierApplication.get(activity).isOnline()) return
        // No observeOn: nothing is shown, and only an error is logged, so the callback may run on
        // the io thread.
        mDisposables.add(
            dataManager.ping()
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = { Timber.e(it) })
        )
    }

    /**
     * Tells of the QR code payments the server has received for this branch since the last check.
     */
    override fun checkQRCodePayment() {
        // Each emitted list is shown one payment at a time: a list of two payments gives two
        // showQRCodePayment calls, and an empty list shows nothing.
        mDisposables.add(
            dataManager.getQRCodePayments()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onNext = { payments -> payments.forEach { view.showQRCodePayment(it.code, it.amount) } },
                    onError = { Timber.e(it) }
                )
        )
    }

    override fun getCurrentBranch() {
        val session = dataManager.sessionLocal
        // Falls back to an empty name when currentBranchId matches no branch, as with an empty
        // branch list. If ids repeat, firstOrNull takes the first match.
        view.updateBranch(session.branchs.firstOrNull { it.id == session.currentBranchId }?.name ?: "")
        // The more-branches image shows only with two or more branches; with one or none there is
        // nothing to switch to.
        view.showImageMoreBranch(session.branchs.size > 1)
    }

    /**
     * Moves the session to the branch, fills the device with that branch's data, then shows it.
     */
    override fun changeBranch(branchId: Int, service: CashiersService?) {
        // The dialog opens before the call and is closed on both outcomes below.
        view.displayProgressDialog(true)
        // ignoreElements turns both streams into Completables, so andThen starts the sync only
        // after the branch change completes. With a null service the sync step is
        // Completable.complete(), and the chain ends after the change. A failure in either step
        // skips the rest and goes to onError.
        mDisposables.add(
            dataManager.changeBranch(branchId).ignoreElements()
                .andThen(service?.syncAllData(true)?.ignoreElements() ?: Completable.complete())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onComplete = {
                        view.displayProgressDialog(false)
                        getCurrentBranch()
                        view.reloadDataWhenChangeBranch()
                    },
                    onError = {
                        Timber.e(it)
                        view.displayProgressDialog(false)
                        view.showMessageCheckInternet()
                    }
                )
        )
    }

    /**
     * Counts the orders changed here that still wait to be sent.
     */
    override fun loadOfflineData() {
        // Each count emitted updates the view's offline count.
        mDisposables.add(
            dataManager.countOfflineServerEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { view.updateCloudOffline(it) }, onError = { Timber.e(it) })
        )
    }

    /**
     * On success the count is reloaded, so the view shows what still waits. On error the count is
     * left as it was.
     */
    override fun sendOfflineData() {
        mDisposables.add(
            dataManager.sendOfflineServerEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onComplete = { loadOfflineData() }, onError = { Timber.e(it) })
        )
    }

    override fun syncData(service: CashiersService) {
        // Same progress pattern as changeBranch. On success the dialog closes, a toast confirms
        // the sync, and the offline count is reloaded so it reflects the device after the sync.
        view.displayProgressDialog(true)
        mDisposables.add(
            service.syncAllData(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onComplete = {
                        view.displayProgressDialog(false)
                        view.showToast(R.string.dong_bo_du_lieu_thanh_cong, false, 2)
                        loadOfflineData()
                    },
                    onError = {
                        Timber.e(it)
                        view.displayProgressDialog(false)
                        view.showMessageCheckInternet()
                    }
                )
        )
    }

    /**
     * Offers the store's newer version when there is one.
     */
    override fun checkNewVersion(installedVersion: String) {
        // The store version arrives as one value (onSuccess). The offer appears only when
        // AppStore.isNewer says it is newer than installedVersion, so an equal or older version
        // shows nothing.
        mDisposables.add(
            appStore.getLatestVersion()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onSuccess = { if (AppStore.isNewer(it, installedVersion)) view.showNewVersion(it) },
                    onError = { Timber.e(it) }
                )
        )
    }

    override fun logout(action: () -> Unit) {
        // action runs on completion and on error alike, so the caller's flow continues even when
        // the server logout fails.
        mDisposables.add(
            dataManager.logout()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onComplete = { action.invoke() }, onError = { action.invoke() })
        )
    }

    /** Calls back true when the server accepted the setting, false when it refused or could not be reached. */
    override fun updateSingleFeatureConfiguration(code: SendInformationQRCode, callback: (Boolean) -> Unit) {
        mDisposables.add(
            dataManager.updateSingleFeatureConfiguration(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onComplete = { callback(true) }, onError = { Timber.e(it); callback(false) })
        )
    }
}
