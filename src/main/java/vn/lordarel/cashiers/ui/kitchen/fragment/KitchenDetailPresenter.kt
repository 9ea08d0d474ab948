/*
 * Turns the cached server events of each room into two lists for a kitchen screen: order lines
 * still to make and lines made but not yet delivered. It also asks the view to refresh its times
 * every minute and writes tapped changes back. attachView starts the one-minute timer and the
 * write pipeline, and detachView clears both disposable sets. loadRooms tags each line with a
 * KitchenPlus that records its room, position, index and the time it was first seen, then hands
 * both lists to the view. updateProductKitchen changes kitDone or kitDev and pushes the line into
 * a subject; the debounced pipeline puts it back into its event, stamps and stores the event,
 * sends it to the parent's service and reloads.
 */
package vn.lordarel.cashiers.ui.kitchen.fragment

import android.content.Context
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import timber.log.Timber
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.KitchenPlus
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashiers.util.extension.convertToStringTimestampFormat
import vn.lordarel.cashiers.util.extension.convertToTimeZone
import vn.lordarel.cashierspos365.injection.ApplicationContext
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class KitchenDetailPresenter @Inject constructor(
        val mDataManager: DataManager,
        @ApplicationContext private val mContext: Context) : KitchenDetailContract.Presenter() {
    /**
     * Holds only the current loadRooms subscription, which each reload clears.
     */
    private val mDisposables: CompositeDisposable by lazy { CompositeDisposable() }
    /**
     * Holds the timer and the write pipeline, which live from attach until detach.
     */
    private val mDisposablesRepeat: CompositeDisposable by lazy { CompositeDisposable() }
    var listCurrent = emptyList<Any>()
    /**
     * While true, loadRooms returns without loading.
     */
    var isSyncAllData = false
    /**
     * A hot subject, so products pushed while no pipeline is subscribed are lost.
     */
    private val mPublishSubject: PublishSubject<Product> by lazy { PublishSubject.create<Product>() }
    override fun attachView(view: KitchenDetailContract.View) {
        super.attachView(view)
        repeatLoadRoom()
        updateCurrentServerEventInit()
    }

    override fun detachView() {
        super.detachView()
        // clear, unlike dispose, leaves the sets usable, so a later attach can add to them again.
        mDisposables.clear()
        mDisposablesRepeat.clear()
    }

    override fun repeatLoadRoom() {
        // The first tick comes after a minute, then one every minute; each tick only asks the view
        // to redraw its times and reloads no data.
        mDisposablesRepeat.add(Observable.interval(60 * 1000, 60 * 1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onNext = {
                            Timber.e("repeatLoadRoom: onNext")
                            view.updateUITimeData()
                        },
                        onError = {
                            it.printStackTrace()
                            Timber.e("repeatLoadRoom: onError ${Unit}")
                        },
                        onComplete = {
                            Timber.e("repeatLoadRoom: onComplete")
                        }
                ))

    }

    override fun loadRooms(idGroup: Int, isLoadFirst: Boolean, isShowProgress: Boolean, typeClick: Int) {
        if (isSyncAllData)
            return
        // Dropping a load still in flight means only the latest result reaches the view.
        mDisposables.clear()
        mDisposables.add(
                mDataManager.getRooms(idGroup, "")
                        .map { rooms ->
                            val date = Date()
                            // Rooms with no cached events give null, which the flatMap turns into
                            // nothing before the lines are flattened into one list.
                            rooms.map { room ->
                                mDataManager.currentMapServerEvent[room.id]?.map { events ->
                                    events.jsonContent.orderDetails.mapIndexed { i, product ->
                                        if (product.any == null) {
                                            // Only untagged lines get a tag, so a line keeps the
                                            // date of the load that first saw it; productIndex is
                                            // its slot in orderDetails, used to write it back.
                                            product.any = KitchenPlus(roomId = events.roomId, pos = events.position, roomName = room.name, date = date, productIndex = i)
                                        }
                                        product
                                    }
                                }
                            }.flatMap { it ?: emptyList() }.flatten()
                        }
                        .map { products ->
                            products.sortedBy { product ->
                                (product.any as KitchenPlus).date
                            }
                        }
                        .map { products ->
                            val toMake = products.filter {
                                // A null kitDone counts as 0: quantity 5 with kitDone 2 leaves 3
                                // to make.
                                it.quantity - (it.kitDone ?: 0.0) > 0
                            }
                            // Made but not yet delivered: kitDone 4 with kitDev 1 leaves 3.
                            // A line can be in both lists, so this list gets copies with their
                            // own KitchenPlus, whose quantity is what is left to deliver.
                            val toDeliver = products.filter {
                                (it.kitDone ?: 0.0) - (it.kitDev ?: 0.0) > 0
                            }.map { it.copy().apply { any = (it.any as KitchenPlus).copy() } }
                            Pair(toMake, toDeliver)
                        }
                        .map {
                            // These are the same objects held in the cached events, so this writes
                            // into the KitchenPlus of the cached lines.
                            it.first.forEach { item ->
                                val plus = item.any as KitchenPlus
                                // Quantity 5 with kitDone 2 shows 3 to make.
                                plus.quantity = item.quantity - (item.kitDone ?: 0.0)
                            }
                            it.second.forEach { item ->
                                val plus = item.any as KitchenPlus
                                plus.quantity = (item.kitDone ?: 0.0) - (item.kitDev ?: 0.0)
                            }
                            it
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                                onNext = {
                                    Timber.e("loadRooms: onNext")
                                    view.showProduct(it.first, it.second)
                                },
                                onError = {
                                    Timber.e("loadRooms: onError ${it.message}")
                                },
                                onComplete = {
                                    Timber.e("loadRooms: onComplete")
                                }
                        ))
    }

    /**
     * isDev true delivers made items and false marks items made; if nothing is left, it returns
     * without publishing.
     */
    override fun updateProductKitchen(product: Product, isDev: Boolean, isAll: Boolean) {
        Timber.e("updateCurrentServerEventInit product")
        if (isDev) {
            // kitDone 3 with kitDev 3 leaves nothing to deliver.
            if ((product.kitDone ?: 0.0) - (product.kitDev ?: 0.0) <= 0) {
                return
            }
            // isAll delivers everything made; otherwise one more is delivered: kitDone 3 with
            // kitDev 1 becomes kitDev 2.
            product.kitDev = if (isAll) {
                product.kitDone ?: 0.0
            } else {
                (product.kitDev ?: 0.0) + 1
            }
        } else {
            if (product.quantity - (product.kitDone ?: 0.0) <= 0) {
                return
            }
            // isAll marks the whole quantity made; otherwise one more is added to kitDone.
            product.kitDone = if (isAll) {
                product.quantity
            } else {
                (product.kitDone ?: 0.0) + 1
            }
        }
        // A line from the deliver list is a copy, but its KitchenPlus keeps the room, position and
        // index, so the write-back still finds the slot.
        mPublishSubject.onNext(product)
    }

    private fun updateCurrentServerEventInit() {
        // Taps within 100 ms collapse, and only the last product of the burst is written. Detach
        // ends the pipeline, so each attach has one.
        mDisposablesRepeat.add(mPublishSubject.debounce(100, TimeUnit.MILLISECONDS)
                .map { product ->
                    Timber.e("updateCurrentServerEventInit map")
                    // The event is found by the room id and position recorded when the line was
                    // tagged.
                    val plus = product.any as KitchenPlus
                    val events = mDataManager.currentMapServerEvent[plus.roomId]
                            ?.firstOrNull { it.position == plus.pos }
                    // orderDetails is replaced by a copy with this product in its recorded slot;
                    // if no event matches, !! throws here.
                    events!!.jsonContent.orderDetails = events.jsonContent.orderDetails.toMutableList().also { it[plus.productIndex] = product }
                    // activeDate is set only the first time, when it is null or empty.
                    if (!events.jsonContent.activeDate.isNullOrEmpty()) {
                    } else {
                        events.jsonContent.activeDate = Date().convertToTimeZone()
                    }
                    // Rebuilt from jsonContent so the stored string carries the edit.
                    events.jsonContentString = events.jsonContent.toString()
                    Timber.e("updateCurrentServerEventInit map 1")
                    events
                }
                .flatMap {
                    Timber.e("updateCurrentServerEventInit map 2")
                    createDataObservable(it)
                }
                // A tap that cannot be written (its order gone) is dropped; later taps still are.
                .retry()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = {
                            Timber.e("updateCurrentServerEventInit: onNext")
                            if (it) {
                                // Reloads after each write reported true so that both lists show
                                // the new counts.
                                loadRooms(isLoadFirst = false, isShowProgress = true)
                            }

                        },
                        onError = {
                            Timber.e("updateCurrentServerEventInit: onError ${it.message}")
                        },
                        onComplete = {
                            Timber.e("updateCurrentServerEventInit: onComplete")
                        }
                ))

    }

    /**
     * Stamps the event, passes it to the data manager and reports true when the call does not
     * throw.
     */
    private fun createDataObservable(serverEvents: ServerEvents): Observable<Boolean> {
        return Observable.just(serverEvents)
                .map { events ->
                    events.version++
                    events.partitionKey = mDataManager.partitionKey
                    events.timestamp = Date().convertToStringTimestampFormat()
                    // The eTag is made from the current time.
                    events.eTag = "W/\"datetime'${Date().convertToTimeZone()}'\""
                    // The row key joins room id and position, the same pair used to find the
                    // event.
                    events.rowKey = "${events.roomId}_${events.position}"
                    events
                }
                .switchMap { events ->
                    Observable.just(mDataManager.updateServerEventTransaction(events)).map {
                        val parent = view.getParent()
                        // The copy is sent only when the parent's service has been set up; the
                        // write itself has already happened.
                        if (parent.checkServiceInit()) {
                            parent.cashiersService.sendMessage(serverEvents = events.copy())
                        }
                        // Always true, so each write that gets this far leads to a reload.
                        true
                    }
                }
    }

}
