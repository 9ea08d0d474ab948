package vn.lordarel.cashiers.data

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.data.model.ServerEvents

/**
 * The app's link with the server while a screen is bound to it: fills the device's database from
 * the server, sends the orders changed here, and every few seconds takes the orders changed on
 * other devices, posting BusEvent.UpdateStateRoom when any did.
 */
class CashiersService : Service() {
    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var bus: EventBus

    private val mDisposables = CompositeDisposable()

    inner class LocalBinder : Binder() {
        val service: CashiersService
            get() = this@CashiersService
    }

    override fun onCreate() {
        super.onCreate()
        CashierApplication.get(this).applicationComponent.inject(this)
        mDisposables.add(
            Observable.interval(REFRESH_SECONDS, REFRESH_SECONDS, TimeUnit.SECONDS)
                .concatMap { dataManager.refreshServerEvents().subscribeOn(Schedulers.io()).onErrorReturnItem(false) }
                .filter { it }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { bus.post(BusEvent.UpdateStateRoom()) }, onError = { Timber.e(it) })
        )
    }

    override fun onBind(intent: Intent): IBinder = LocalBinder()

    override fun onDestroy() {
        mDisposables.clear()
        super.onDestroy()
    }

    /**
     * Downloads the branch's data into the database (after sending what waits to be sent);
     * completes when it is stored. Every sync is full: the server keeps no changes-since.
     */
    fun syncAllData(isFull: Boolean): Observable<Any> = dataManager.syncAllData().toObservable()

    /**
     * Sends a changed order to the server; if the server cannot be reached it waits on the device.
     */
    fun sendMessage(serverEvents: ServerEvents) {
        mDisposables.add(
            dataManager.sendServerEvents(serverEvents)
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = { Timber.e(it) })
        )
    }

    companion object {
        private const val REFRESH_SECONDS = 10L
    }
}
