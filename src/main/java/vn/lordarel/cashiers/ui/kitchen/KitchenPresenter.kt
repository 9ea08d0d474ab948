/*
 * Runs the kitchen screen's background work with RxJava, subscribing on the io scheduler and
 * delivering results on the Android main thread to caller lambdas or the attached view. Load, ping
 * and sync subscriptions share one CompositeDisposable, which both detachView and syncData clear.
 * Because of this, starting a sync also stops any running ping timer or pending load. The logout
 * subscription is never tracked.
 */
package vn.lordarel.cashiers.ui.kitchen

import android.content.Context
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import timber.log.Timber
import vn.lordarel.cashiers.data.CashiersService
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.local.DatabaseHelper
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashiers.data.model.TreeView
import vn.lordarel.cashierspos365.injection.ApplicationContext
import vn.lordarel.cashierspos365.injection.ConfigPersistent
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

@ConfigPersistent
class KitchenPresenter @Inject constructor(
    private val dataManager: DataManager,
    private val databaseHelper: DatabaseHelper,
    private val preferencesHelper: PreferencesHelper,
    @ApplicationContext private val context: Context
) : KitchenContract.Presenter() {

    override fun attachView(view: KitchenContract.View) {
        super.attachView(view)
    }

    override fun detachView() {
        super.detachView()
        // clear() disposes every tracked subscription so no callback reaches a detached view, yet
        // leaves the container reusable after a reattach.
        mDisposables.clear()
    }

    private val mDisposables: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * A PublishSubject replays nothing, so an event pushed before any subscriber exists is simply
     * dropped.
     */
    private val mPublishSubject: PublishSubject<ServerEvents> by lazy {
        PublishSubject.create<ServerEvents>()
    }

    var currentActivity: BaseActivity? = null

    override fun logout(action: () -> Unit) {
        // Both onComplete and onError invoke action, so the caller continues whether or not the
        // server logout succeeded.
        dataManager.logout()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onComplete = {
                    Timber.e("logout = onComplete")
                    action.invoke()
                },
                onError = {
                    it.printStackTrace()
                    Timber.e("onError = onError: $Unit")
                    action.invoke()
                }
            )
    }

    /**
     * Each emission reaches doSomething on the main thread; errors are only logged, so after a
     * failure doSomething is not called again.
     */
    override fun loadJsonContent(roomId: Int, position: String, doSomething: (ServerEvents) -> Unit, updateTreeViewName: (TreeView) -> Unit) {
        mDisposables.add(
            dataManager.getOneServerEvent(roomId, position)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onComplete = {
                        Timber.e("loadJsonContent onComplete")
                    },
                    onError = {
                        it.printStackTrace()
                        Timber.e("loadJsonContent onError: $Unit")
                    },
                    onNext = {
                        Timber.e("loadJsonContent onNext")
                        doSomething.invoke(it)
                    }
                )
        )
    }

    var isOffLoadSession: Boolean = false

    override fun updateServerEvents(serverEvents: ServerEvents) {
        // Stores the string form of jsonContent before publishing, so subscribers get an event
        // whose jsonContentString matches its content.
        serverEvents.jsonContentString = serverEvents.jsonContent.toString()
        mPublishSubject.onNext(serverEvents)
    }

    override fun pingSession(activity: BaseActivity, doSomething: () -> Unit) {
        // The timer fires first at 15 s and then every 15 s after that, for example at 15 s and 30
        // s, and it never completes by itself. Only clearing mDisposables stops it, and each call
        // starts an additional timer.
        mDisposables.add(
            Observable.interval(15, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onNext = {
                        Timber.e("pingSession onNext")
                        doSomething.invoke()
                    },
                    onComplete = {
                        Timber.e("pingSession onComplete")
                    },
                    onError = {
                        it.printStackTrace()
                        Timber.e("pingSession onError $Unit")
                    }
                )
        )
    }

    override fun syncData(service: CashiersService, doAction: () -> Unit) {
        // The dialog is shown before work starts and hidden on both completion and error.
        view.displayProgressDialog(true)
        // This disposes any earlier sync, the ping timer and pending loads, and nothing here
        // restarts the ping.
        mDisposables.clear()
        // Only onComplete refreshes server events through getMapServerEvent(true) and runs
        // doAction. On error, doAction is skipped.
        mDisposables.add(
            service.syncAllData(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onNext = {
                        Timber.e("syncData: onNext")
                    },
                    onComplete = {
                        Timber.e("syncData: onComplete")
                        view.displayProgressDialog(false)
                        dataManager.getMapServerEvent(true)
                        doAction.invoke()
                    },
                    onError = {
                        it.printStackTrace()
                        Timber.e("syncData: onError $Unit")
                        view.displayProgressDialog(false)
                    }
                )
        )
    }
}
