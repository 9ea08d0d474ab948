/*
 * Moves an order from one table to another and drives the screen through the change. Online,
 * sendDataTableProduct posts the change to the server. Offline, handlerDataOffline builds the
 * change locally, stores the resulting server event, then handlerDataPrinter prints a transfer
 * slip and paymentSendMessage announces the move. The requests share one CompositeDisposable,
 * which is cleared on detach and before each new change.
 */
package vn.lordarel.cashiers.ui.transformtable

import android.content.Context

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import timber.log.Timber

import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.model.ChangeTable
import vn.lordarel.cashiers.data.model.ServeChangeTableEntities
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashierspos365.injection.ApplicationContext
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class TransformPresenter @Inject constructor(private val mDataManager: DataManager,
                                             private val preferencesHelper: PreferencesHelper,
                                             @ApplicationContext private val context: Context
                                             )
    : TransformContract.Presenter() {

    /**
     * Lazily created and then reused, because clear() cancels the current subscriptions but leaves
     * the container open for new ones.
     */
    private val mDisposables: CompositeDisposable by lazy { CompositeDisposable() }

    override fun detachView() {
        super.detachView()
        // Cancels pending requests so their callbacks never reach a view that has been detached.
        mDisposables.clear()
    }

    /**
     * ChangeTable takes the type before the id, so the arguments are reordered from this method's
     * signature. The connectivity check picks between sending to the server now and handing the
     * same entity to the offline path.
     */
    override fun sendDataTableProduct(tableIdOld: Int, tableTypeOld: String, tableIdNew: Int, tableTypeNew: String) {
        val changeTable = ChangeTable(tableTypeOld, tableIdOld, tableTypeNew, tableIdNew)
        val serveChangeTableEntities = ServeChangeTableEntities(listOf(changeTable))
        if ((context as CashierApplication).isOnline()) {
            view.displayLoading(true)
            // Drops any earlier change still in flight, so only the latest request can close the
            // screen.
            mDisposables.clear()
            // subscribeOn runs the request on the io scheduler whatever its position in the chain,
            // and results arrive on the main thread. Only onComplete closes the screen through
            // goParent. onError just hides the loading indicator.
            mDisposables.add(mDataManager.changeTable(serveChangeTableEntities)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(
                            onError = {
                                it.printStackTrace()
                                Timber.e("getDataTableProduct onError: %s", it)
                                view.displayLoading(false)
                            },
                            onComplete = {
                                Timber.e("getDataTableProduct onNext")
                                view.displayLoading(false)
                                view.goParent()
                            }
                    ))
        }else{
            // Offline there is no loading indicator and no navigation, and the result of this call
            // is not used here.
            mDataManager.sendServeChangeTableEntitiesOffline(serveChangeTableEntities)
        }
    }

    override fun handlerDataOffline(tableIdOld: Int, tableTypeOld: String, tableIdNew: Int, tableTypeNew: String) {
        view.displayLoading(true)
        mDisposables.clear()
        // changeTableOffline emits ServerEvents. flatMap stores each one through
        // insertOrUpdateServerEventWhenChangeTable before it reaches onNext. Each emitted event
        // then runs the message, success and print steps.
        mDisposables.add(mDataManager.changeTableOffline(tableIdOld, tableTypeOld, tableIdNew, tableTypeNew)
                .flatMap { serverEvents ->
                    mDataManager
                            .insertOrUpdateServerEventWhenChangeTable(serverEvents) { }
                }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                            Timber.e("handlerDataOffline onError %s", Unit)
                            view.displayLoading(false)
                        },
                        onComplete = {
                            Timber.e("handlerDataOffline onComplete")
                            view.displayLoading(false)
                            view.goParent()
                        },
                        onNext = {
                            Timber.e("handlerDataOffline onNext")
                            if ((context.applicationContext as CashierApplication).isOnline()) {
                                // The event is pushed at once only while online. The success
                                // message and printing happen in either case.
                                view.sendMessageNow(it)
                            }
                            view.showMessageSuccessful()
                            handlerDataPrinter(tableIdOld, tableTypeOld, tableIdNew, tableTypeNew, it)
                        }
                ))
    }

    /**
     * This subscription is not added to mDisposables, so neither detachView nor a later clear()
     * cancels it. Each mapped print item sends a notice naming the old and new rooms, then starts
     * printing.
     */
    override fun handlerDataPrinter(tableIdOld: Int, tableTypeOld: String, tableIdNew: Int, tableTypeNew: String, serverEvents: ServerEvents) {
        val changeTable = ChangeTable(tableTypeOld, tableIdOld, tableTypeNew, tableIdNew)
        mDataManager.mapToPrintChangeTable(changeTable, serverEvents.jsonContent.orderDetails)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                        },
                        onComplete = {
                        },
                        onNext = {
                            Timber.e("handlerDataPrinter onNext %s", it)
                            paymentSendMessage(it.roomName, context.getString(R.string.chuyen_ban)+" => "+ it.newRoomName)
                            view.printServ.startActionPrintTransform(context, preferencesHelper, it, true)
                        }
                )
    }

    /**
     * Does nothing while offline. Otherwise its subscription joins mDisposables, so the next
     * handlerDataOffline or sendDataTableProduct, or a detach, cancels it if it is still running.
     */
    private fun paymentSendMessage(tableName: String, title: String) {
        if (!(context.applicationContext as CashierApplication).isOnline()) return
        mDisposables.add(mDataManager.paymentSendMessage(tableName, title)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = {
                            Timber.e("paymentSendMessage: onError: %s", it)

                        },
                        onComplete = {
                            Timber.e("paymentSendMessage: onComplete")
                        }
                ))
    }

}
