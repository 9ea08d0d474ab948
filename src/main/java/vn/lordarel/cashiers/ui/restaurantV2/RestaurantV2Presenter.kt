/*
 * Runs the restaurant order screen: reads a table's server event (its order content) from the
 * DataManager for the view and writes the cashier's edits back. Edits passed to updateServerEvents
 * go through a 300 ms debounce. createDataObservable then stamps each edit with a new version,
 * partition key, timestamp, eTag and row key. It sends the edit to the view as a message, hands it
 * to handlerDataPrinter for per-printer kitchen slips, and stores it in a transaction. A batch
 * that printed bumps the version again and is stored and sent. Other methods load prices,
 * promotions, extra groups, tree views, partner discounts and barcode products, and log room
 * history online or offline. Most subscriptions live in one CompositeDisposable cleared on detach;
 * the debounced pipeline and the print pipeline are not added to it.
 */
package vn.lordarel.cashiers.ui.restaurantV2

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
import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.CashiersService
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.data.model.PartnerGroup
import vn.lordarel.cashiers.data.model.PrintCook
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.ProductPromotion
import vn.lordarel.cashiers.data.model.Room
import vn.lordarel.cashiers.data.model.RoomHistory
import vn.lordarel.cashiers.data.model.RoomHistoryPush
import vn.lordarel.cashiers.data.model.SendDataChangePartner
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashiers.data.model.TemporaryPrint
import vn.lordarel.cashiers.data.model.TreeView
import vn.lordarel.cashiers.ui.restaurantV2.fragment.PageRestaurantFragment
import vn.lordarel.cashiers.ui.searchv2.SearchPresenterV2
import vn.lordarel.cashiers.util.extension.convertToStringTimeDate
import vn.lordarel.cashiers.util.extension.convertToStringTimestampFormat
import vn.lordarel.cashiers.util.extension.convertToStringWhenChooseProductIsTime
import vn.lordarel.cashiers.util.extension.convertToTimeZone
import vn.lordarel.cashierspos365.injection.ApplicationContext
import vn.lordarel.cashierspos365.injection.ConfigPersistent
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

@ConfigPersistent
class RestaurantV2Presenter @Inject constructor(
    private val dataManager: DataManager
    , private val preferencesHelper: PreferencesHelper
    , @ApplicationContext private val context: Context
) : RestaurantV2Contract.Presenter() {

    /**
     * Created on first use; detachView calls clear, not dispose, so the same container still
     * accepts subscriptions after the view attaches again.
     */
    private val mDisposables: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Read for its productId in actionTimeProduct and for its name on every kitchen slip; reading
     * it before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var roomObject: Room
    /**
     * Used only to show toasts in searchProductFollow; when null, the toasts are skipped and
     * nothing else changes.
     */
    var currentActivity : BaseActivity? = null
    /**
     * Filled by loadExtraToppingFromDb with distinct non-blank group names; it is never cleared,
     * so a second load only appends groups not already present.
     */
    var listGroupExtra : MutableList<String> = mutableListOf()
    /**
     * Replaced as a whole when loadProductPromotionFromDb finishes; until then it is the empty
     * map, so callers see no promotions.
     */
    var idToProductPromotions = hashMapOf<Int,List<ProductPromotion>>()
    /**
     * Read from the DataManager once, on the first barcode search, and kept for the presenter's
     * life; searchProductFollow parses weights only when both parts are non-null.
     */
    val weightPair:Pair<Int?,List<String>?> by lazy {
        dataManager.getElectronicWeight()
    }

    /**
     * Carries edits from updateServerEvents to the debounced pipeline built in
     * rxHandlerDataPrinter; a PublishSubject does not replay, so edits pushed before that
     * subscription exists are lost.
     */
    private val mPublishSubject: PublishSubject<ServerEvents> by lazy {
        PublishSubject.create<ServerEvents>()
    }

    /**
     * The event most recently handed to handlerDataPrinter; slip printing reads its jsonContent,
     * and paymentSendMessage rewrites its activeDate, so a later print batch replaces what both
     * see.
     */
    private var mServerEvents : ServerEvents? = null

    /**
     * Promotions and extra groups load asynchronously; the debounced pipeline is subscribed here,
     * which is why updates must follow attachView.
     */
    override fun attachView(view: RestaurantV2Contract.View) {
        super.attachView(view)
        loadProductPromotionFromDb()
        rxHandlerDataPrinter()
        loadExtraToppingFromDb()
    }

    override fun detachView() {
        // A change still in its pause is saved, sent and printed now, while the view is attached.
        mPublishSubject.onComplete()
        // Runs after the subject completes, so the last debounced edit can still reach the view
        // before it is released.
        super.detachView()
        // Marks that no room is open any more in the DataManager.
        dataManager.setCurrentRoomId(null)
        // Cancels pending loads, price lookups and history pushes; slip printing started by
        // handlerDataPrinter is not held here and carries on.
        mDisposables.clear()
    }

    /**
     * Subscribes to the stored event for one room and position. The stream can emit more than
     * once, and each emission refreshes the caller through doSomething and reloads the tree view
     * for the event's price book.
     */
    override fun loadJsonContent(roomId: Int, position:String , doSomething:(ServerEvents?) -> Unit, updateTreeViewName:(treeView:TreeView) -> Unit) {
        // Local to this call, so each call forwards only its own first real event to the server.
        var checkFirst = true
        mDisposables.add(dataManager
            .getOneServerEvent(roomId,position)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = {
            }, onComplete = {
            }, onNext = {
                Timber.e("loadJsonContent onNext")

                if(it.roomId == -1) {
                    // A roomId of -1 marks that no event exists for this room and position; the
                    // caller gets null and no tree view is loaded.
                    doSomething(null)
                } else {
                    if(checkFirst)
                        // Only the first emission is pushed to the server through the view; later
                        // emissions only update the screen.
                        view.sendDataNowFromClientToServer(it)

                    checkFirst = false
                    doSomething(it)
                    // Every non-empty emission reloads the tree view, so a change of
                    // safePriceBookId is reflected in the displayed name.
                    loadTreeViewFollowId(it.jsonContent.safePriceBookId,updateTreeViewName)
                }
            }))
    }

    /**
     * take(1) keeps only the first tree view for the price book, and errors are ignored, so the
     * name may simply stay unchanged.
     */
    override fun loadTreeViewFollowId(priceBookId: Int, updateTreeViewName:(treeView:TreeView) -> Unit) {
       // Added to the shared container, so a lookup still running at detach is cancelled.
       mDisposables.add(
           dataManager.getPriceBookTreeView(priceBookId)
            .take(1L)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = {
            }, onComplete = {
            }, onNext = {
                updateTreeViewName(it)
            }))
    }

    /**
     * Mutates the passed event in place before anything else sees it; for example, version 4
     * becomes 5, and room 12 at position "A" gets the row key "12_A".
     */
    override fun createDataObservable(serverEvents: ServerEvents): Observable<Boolean> {
        return Observable.just(serverEvents)
            .map { s ->
                s.version++
                s.partitionKey = dataManager.getPartitionKey()
                // Timestamp and eTag both use the current time, formatted by the shared conversion
                // helpers.
                s.timestamp = convertToStringTimestampFormat(Date()).toString()
                // Weak eTag of the form W/"datetime'…'" wrapping the converted current time.
                s.eTag = "W/\"datetime'${convertToTimeZone(Date())}'\""
                s.rowKey = "${s.roomId}_${s.position}"
                s
            }
            .switchMap { s ->
                val myServerEvent = s.copy()
                // The message copy marks the cook print as visible and records a clone of
                // tmpOrderDetails as receivedPrintCook before it is serialised.
                val jsonContent = myServerEvent.jsonContent
                jsonContent.isPrintCookHidden = false
                jsonContent.receivedPrintCook = jsonContent.tmpOrderDetails.cloneListProductSelf()
                // The message carries its own serialised content string, built after those two
                // changes.
                myServerEvent.jsonContentString = jsonContent.toString()
                Timber.e("updateServerEventTransaction onNext rxHandlerDataPrinter")
                // The view gets the message first, then printing starts, then the stamped original
                // is stored.
                view.sendMessage(myServerEvent)
                // The printer receives the stamped original s, not the message copy, so the
                // version it later bumps starts from the stamped value.
                handlerDataPrinter(s)
                // The transaction runs when this line is reached, on the thread running the
                // switchMap; the Observable only carries its Boolean result.
                Observable.just(dataManager.updateServerEventTransaction(s))
            }

    }

    /**
     * debounce lets an edit through only after 300 ms without a newer one: edits at 0, 100 and 200
     * ms produce one pass with the 200 ms edit at about 500 ms. The debounce timer runs on the
     * computation scheduler, so createDataObservable runs there, not on the io thread named by
     * subscribeOn.
     */
    override fun rxHandlerDataPrinter() {
        // This subscription is not added to mDisposables; detachView ends it by completing the
        // subject.
        mPublishSubject
            .debounce(300, TimeUnit.MILLISECONDS)
            .flatMap { serverEvents -> createDataObservable(serverEvents) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = {
            }, onComplete = {
            }, onNext = {
                Timber.e("rxHandlerDataPrinter onNext")
            })
    }

    /**
     * The content string is rebuilt from jsonContent before queuing, so the stored string reflects
     * the content at the moment of this call.
     */
    override fun updateServerEvents(serverEvents: ServerEvents) {
        serverEvents.jsonContentString = serverEvents.jsonContent.toString()
        mPublishSubject.onNext(serverEvents)
    }

    /**
     * Stores an event immediately, with no debounce, version stamping, message or printing;
     * handlerDataPrinter uses it to save the version it bumped after printing.
     */
    override fun updateServerEventsForLoopTime(serverEvents: ServerEvents) {
        serverEvents.jsonContentString = serverEvents.jsonContent.toString()
        // As in createDataObservable, the transaction runs on the calling thread before
        // subscribeOn applies; only the result is delivered.
        mDisposables.add(Observable.just(dataManager.updateServerEventTransaction(serverEvents))
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = {
            }, onComplete = {
            }, onNext = {
                Timber.e("updateServerEventsForLoopTime onNext")
            }))
    }

    /**
     * Adds the room's own product, taken from roomObject.productId or 0 when null, as a fresh
     * order line with quantity 1 and no custom options.
     */
    override fun actionTimeProduct(pager : PageRestaurantFragment,searchPresenter: SearchPresenterV2) {
        // Errors are ignored, so a missing product adds nothing to the pager.
        mDisposables.add(
                dataManager.getProduct(roomObject.productId?:0)
                    .map { product ->
                        product.newOrderLine()
                    }
                    .map { product ->
                        product.copy(listCustomOfProductModel = emptyList(), quantity = 1.0)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(onError = {
                    }, onComplete = {
                    }, onNext = { product ->
                        Timber.e("searchTimeProduct onNext")
                        if (product.isTimer) {
                            // One Date is used for both times, so checkin and checkout differ by
                            // exactly one second.
                            val date = Date()
                            // The description starts at zero minutes, built from the phut string,
                            // with identical start and end times.
                            product.description = convertToStringWhenChooseProductIsTime(date, date, "0 ${context.resources.getString(R.string.phut)}")
                            product.checkin = convertToTimeZone(date)
                            // The deprecated seconds setter lets Date normalise overflow, so
                            // 12:00:59 becomes 12:01:00.
                            date.seconds += 1
                            product.checkout = convertToTimeZone(date)
                        }
                        pager.addOrUpdateMenuConfirmed(product)
                    })
        )
    }

    /**
     * Reprices every order line for a price book and then calls doSomething exactly once, whether
     * prices were found, the lookup failed or no book is chosen.
     */
    override fun manyProductPrice(priceBookId: Int, sendDataChangePartner: SendDataChangePartner, jsonContent : JsonContent, isChangePriceBook : Boolean, doSomething:()->Unit) {

        // Without a book change only the locally stored price list is read; with a change the list
        // is fetched from the server, saved with updatePriceBook and read back.
        val observableSelectPriceList = if(!isChangePriceBook) {
            dataManager.selectPriceList(priceBookId)
        } else {
            dataManager
                .manyProductPrice(priceBookId, sendDataChangePartner)
                .map { price ->
                    price.priceList
                }
                .flatMap { priceList ->
                    dataManager.updatePriceBook(priceBookId, priceList)
                }
                .concatMap {
                    // Reading back after the save means the lines use the stored rows rather than
                    // the raw server response.
                    dataManager.selectPriceList(priceBookId)
                }
        }

        // A book id of 0 or below means no price book: prices are reset locally, the callback runs
        // synchronously, and the observable built above is never subscribed.
        if (priceBookId <= 0) {
            for (product in jsonContent.orderDetails) {
                product.price = if(isChangePriceBook) {
                    // When switching to no book, a line takes its base price with customs and
                    // toppings.
                    product.basePriceCustomAndTopping
                } else {
                    // When staying on no book, the line's own getPriceCustomAndTopping result is
                    // used.
                    product.getPriceCustomAndTopping()
                }
            }
            doSomething()
        } else {
            // On error the prices are left as they were and doSomething still runs, so the caller
            // is never left waiting.
            mDisposables.add(
                    observableSelectPriceList
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribeBy(onError = {
                                it.printStackTrace()
                                Timber.e("manyProductPrice onError: ${Unit}")
                                Timber.e("manyProductPrice onError: ${it.message}")
                                doSomething()
                            }, onComplete = {
                            }, onNext = { listPriceList ->
                                Timber.e("manyProductPrice onNext")

                                //reset prices of all products
                                for (product in jsonContent.orderDetails) {
                                    // Each line is first reset to its base price, so products
                                    // missing from the list keep a price rather than an old book's
                                    // one.
                                    product.price = product.basePriceCustomAndTopping
                                    // The whole list is scanned for each line; if several rows
                                    // share a product id, the last one wins.
                                    for (priceList in listPriceList) {
                                        if (product.id!=null && priceList.productId == product.id) {
                                            // Large-unit lines use the row's large-unit price.
                                            val price = if (product.isLargeUnit) priceList.priceLargeUnit else priceList.price
                                            product.price = if(isChangePriceBook) {
                                                // A book change clears the line discount and adds
                                                // toppings to the list price: a row price of 30000
                                                // with 5000 of toppings gives 35000.
                                                product.discountRatio = 0.0
                                                price.plus(product.totalTopping)
                                            } else{
                                                // Without a book change the row price goes through
                                                // getPriceCustomAndTopping.
                                                product.getPriceCustomAndTopping(price)
                                            }
                                        }
                                    }
                                }
                                doSomething()
                            }))
        }
    }

    /**
     * The id string is converted with toInt before subscribing, so a non-numeric id throws at the
     * call instead of reaching onError.
     */
    override fun productPrice(priceBookId: String, product: Product, doSomething: () -> Unit) {
        // Only the first matching row is used; an empty result leaves the price unchanged, and
        // every outcome ends in doSomething.
        mDisposables.add(
                dataManager.selectPriceList(priceBookId.toInt(),product.safeId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribeBy(onError = {
                            doSomething.invoke()
                        }, onComplete = {
                        }, onNext = { listPriceList ->
                            Timber.e("productPrice onNext: ")

                            val priceList = if(listPriceList.isEmpty()) null else listPriceList.first()
                            if(priceList!=null) {
                                if (product.isLargeUnit) {
                                    // Large unit: a row priceLargeUnit of 120000 plus 10000 of
                                    // toppings gives 130000.
                                    product.price = priceList.priceLargeUnit.plus(product.totalTopping)
                                } else {
                                    product.price = priceList.price.plus(product.totalTopping)
                                }
                            }
                            doSomething.invoke()
                        }))
    }

    override fun handlerDataPrinter(serverEvents: ServerEvents){
        // The slips of a change go out even when the screen is left meanwhile: the view is kept
        // here and the printing is not cleared on detach.
        val view = view
        // Stored before the pipeline starts, so slip printing reads this event's content unless a
        // later call replaces it first.
        mServerEvents = serverEvents
        // The pipeline clones the live lines and drops removed ones and id -200. It adds a copy
        // for each extra printer and attaches toppings and combo parts to their parents. It emits
        // one (printer, product) pair per printable line, prints each pair, and on completion
        // saves and sends the event if anything printed.
        serverEvents.let { se ->
            var hasPrinted = false
                    // Built from se, the event passed in, so the lines printed are fixed at the
                    // time of this call.
                    Observable.just(se.jsonContent.orderDetails)
                            .map { listOrderPrint ->
                                listOrderPrint.cloneListProductSelf().filter { product -> !product.isRemove && product.id != -200L }
                            }
                            .map { listOrderPrint ->
                                var listOrderPrintFinish = listOrderPrint.toMutableList()
                                // Each copy has priceConfig replaced by the extra printer, so
                                // later keying sends it there: a line with priceConfig "A",
                                // secondPrinter "B" and printer3 "C" yields entries for A, B and
                                // C.
                                val orderPrint2 = arrayListOf<Product>()
                                val orderPrint3 = arrayListOf<Product>()
                                val orderPrint4 = arrayListOf<Product>()
                                val orderPrint5 = arrayListOf<Product>()
                                listOrderPrint.forEach {
                                    val priceConfig_2 = it.priceConfig_2
                                    // A second-printer copy needs the line to have a primary
                                    // printer; printers 3 to 5 are copied regardless.
                                    if (!it.priceConfig.isNullOrEmpty()) {
                                        if (!priceConfig_2.secondPrinter.isNullOrEmpty()) {
                                            orderPrint2.add(it.copy(priceConfig = priceConfig_2.secondPrinter))
                                        }
                                    }
                                    if (!priceConfig_2.printer3.isNullOrEmpty()) {
                                        orderPrint3.add(it.copy(priceConfig = priceConfig_2.printer3))
                                    }
                                    if (!priceConfig_2.printer4.isNullOrEmpty()) {
                                        orderPrint4.add(it.copy(priceConfig = priceConfig_2.printer4))
                                    }
                                    if (!priceConfig_2.printer5.isNullOrEmpty()) {
                                        orderPrint5.add(it.copy(priceConfig = priceConfig_2.printer5))
                                    }
                                }
                                // Copies are appended after all originals, grouped by printer:
                                // originals, then printer 2, 3, 4 and 5.
                                if (orderPrint2.isNotEmpty()) {
                                    listOrderPrintFinish.addAll(orderPrint2)
                                }
                                if (orderPrint3.isNotEmpty()) {
                                    listOrderPrintFinish.addAll(orderPrint3)
                                }
                                if (orderPrint4.isNotEmpty()) {
                                    listOrderPrintFinish.addAll(orderPrint4)
                                }
                                if (orderPrint5.isNotEmpty()) {
                                    listOrderPrintFinish.addAll(orderPrint5)
                                }
                                listOrderPrintFinish
                            }
                            .map {
                                // Topping and combo candidates come from the event's own lines,
                                // not the duplicated list. They exclude removed lines, lines in an
                                // extra group or group, composition types 4 and 5, combo children,
                                // ids -100 and -200, and fast-note lines.
                                val listProductToppings = se.jsonContent.orderDetails.cloneListProductSelf().filter { product -> !product.isRemove }.filter {
                                    it.extraGroup.isBlank()
                                            && it.groupId.isBlank()
                                }.filter { product ->
                                    product.compositionType != 5
                                            && product.compositionType != 4
                                            && product.idSetCombo == 0 //not combo
                                            && product.id!=-100L
                                            && product.id!=-200L
                                            && !product.isNoteFastProduct()
                                }

                                // Counts every entry, including skipped ones, so indexPrint is the
                                // 1-based position in the list: the third entry gets 3.
                                var sIndexPrint = 0
                                for (position in it.indices) {
                                    // posTime is now plus position × 1,000,000, so position 0 gets
                                    // now and position 2 gets now + 2,000,000, giving each entry a
                                    // distinct increasing value.
                                    it[position].posTime = System.currentTimeMillis().plus(position.times(1000).times(1000))

                                    sIndexPrint++
                                    val product = it[position]
                                    product.indexPrint = sIndexPrint

                                    // Timer lines get no attachments and are dropped by the final
                                    // filter.
                                    if(product.isTimerType()){
                                        continue
                                    }

                                    // composite, combo and placeholder lines are printed with their parent product
                                    if ((product.id==-100L || product.id==-200L) || product.compositionType==4 || product.idSetCombo >0) {
                                        continue
                                    }

                                    // Toppings are the candidates that isExtraFrom reports as
                                    // belonging to this line.
                                    val listProductTopping = listProductToppings.filter { productToppings ->
                                        product.isExtraFrom(productToppings)
                                    }

                                    // Combo parts are the candidates whose idSetCombo equals this
                                    // line's idChange.
                                    val listProductComboTemps = listProductToppings.filter { productToppings ->
                                        product.idChange == productToppings.idSetCombo
                                    }

                                    // Candidates already exclude ids -100 and -200; the filter
                                    // repeats that rule for the attached list.
                                    product.listProductToppings = listProductTopping.filter { productTopping ->
                                        productTopping.id != -100L
                                                && productTopping.id != -200L
                                    }

                                    // A combo part already attached as a topping, matched by idTo,
                                    // is left out so it is not listed twice under one parent; a
                                    // -100 part is matched by its idChange.
                                    val listProductCombo = listProductComboTemps.filter { productCombo ->
                                        val pId = if(productCombo.id == -100L) productCombo.idChange.toLong() else productCombo.id
                                        listProductTopping.none { productToppings -> productToppings.idTo == pId }
                                    }

                                    product.listProductComboTemps = listProductCombo
                                }
                                // Lines that isComboAndToppingRemove flags, and timer lines, are
                                // removed after attaching, so they still took part as candidates
                                // above.
                                it.filterNot { product -> product.isComboAndToppingRemove() || product.isTimerType() }
                            }.flatMapIterable { listProduct ->
                                listProduct
                            }
                            .flatMapIterable { product ->
                                // key is the printer the product is sent to
                                listOf(Pair(product.priceConfig ?: "", listOf(product)))
                            }.filter { pair ->
                                pair.first != "" && pair.second.isNotEmpty()
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribeBy(onError = {
                            }, onComplete = {
                                if (hasPrinted) {
                                    // hasPrinted makes the save conditional: a batch with no
                                    // printable line leaves the version and store untouched.
                                    Timber.e("handlerDataPrinter onComplete ${mServerEvents?.rowKey}")
                                    // What the kitchen has had now is stored and sent, as the next version.
                                    se.version++
                                    updateServerEventsForLoopTime(se)
                                    // After createDataObservable set version 5, this save and
                                    // message carry version 6.
                                    view.sendMessage(se.copy())
                                }
                            }, onNext = { pair ->
                                Timber.d("printObject onNext")
                                hasPrinted = true
                                mServerEvents?.jsonContent?.let { jsonContent ->
                                    val printCook = PrintCook(roomObject.name, jsonContent.pos, "", pair.first, listProduct = pair.second)
                                    // One PrintCook per line per printer. It uses roomObject's
                                    // name and the pos of mServerEvents, which a newer call may
                                    // already have replaced, rather than se.
                                    view.printServ.startActionPrintCookV2(context, preferencesHelper, printCook, "")
                                }
                            })
        }
    }

    /**
     * Logs one quantity change for a line, with total = price × quantity: 25000 × 2 gives 50000.
     */
    override fun pushRoomHistory(jsonContent: JsonContent, quantity: Double, message: String, product: Product) {

        val roomHistory = RoomHistory(
            room_id = jsonContent.safeRoomId,
            pos = jsonContent.pos,
            quantity = quantity,
            total = product.price.times(quantity),
            price = product.price,
            product_id = product.safeId,
            note = message
        )

        val roomHistoryPush = RoomHistoryPush(roomHistories = listOf(roomHistory))

        // Online status is checked once, at call time; when online, a failed push falls back to
        // the offline store.
        if((context.applicationContext as CashierApplication).isOnline()) {
            // Completion only logs; nothing is reported back to the caller in either path.
            mDisposables.add(
                    dataManager
                            .pushRoomHistory(roomHistoryPush)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribeBy(onError = {
                                it.printStackTrace()
                                Timber.e("pushRoomHistory onError ${Unit}")
                                insertOfflineRoomHistory(roomHistory)
                            }, onComplete = {
                                Timber.e("pushRoomHistory")
                            }))
        } else {
            // Offline, the record goes straight to local storage without trying the server.
            insertOfflineRoomHistory(roomHistory)
        }
    }

    /**
     * Stores one record locally; every outcome is only logged.
     */
    override fun insertOfflineRoomHistory(roomHistory: RoomHistory){
        // Added to the shared container, so an insert still pending at detach is cancelled.
        mDisposables.add(
            dataManager
            .insertOfflineRoomHistory(roomHistory)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = {
                Timber.e("insertOfflineRoomHistory onError ${Unit}")
            }, onComplete = {
                Timber.e("insertOfflineRoomHistory onComplete")
            }, onNext = {
                Timber.e("insertOfflineRoomHistory onNext")
            }))
    }

    override fun handlerDataPrintCancelOrder(jsonContent: JsonContent, message: String, productOld: Product, productNew: Product){
        // Timer products never get cancel slips.
        if(productNew.isTimer) return
        // A slip is due only when more was sent to the kitchen than is now ordered: processed 3
        // with a new quantity of 1 prints; 1 and 1 does not.
        if(productOld.processed > productNew.quantity) {
            // The new line carries the old processed count, so the slip shows what the kitchen
            // had.
            productNew.processed = productOld.processed
            val listRemoved = listOf(productNew)
            // This first slip is built without a printer name; further slips below go to each
            // extra printer.
            PrintCook(roomObject.name, jsonContent.pos, listProduct = listRemoved).let {
                view.printServ.startActionPrintCookV2(context, preferencesHelper, it, message)
            }
            // Only the second printer needs a primary one; printers 3 to 5 always get the slip.
            productNew.priceConfig_2.let { priceConfig_2 ->
                if (!productNew.priceConfig.isNullOrEmpty() && !priceConfig_2.secondPrinter.isNullOrEmpty()) {
                    // The same mutated line is reused for every extra printer, so all slips show
                    // the same values.
                    productNew.processed = productOld.processed
                    val listRemoved = listOf(productNew)
                    PrintCook(roomObject.name, jsonContent.pos, "", priceConfig_2.secondPrinter, listProduct = listRemoved).let {
                        view.printServ.startActionPrintCookV2(context, preferencesHelper, it, message)
                    }
                }
                if (!priceConfig_2.printer3.isNullOrEmpty()) {
                    productNew.processed = productOld.processed
                    val listRemoved = listOf(productNew)
                    PrintCook(roomObject.name, jsonContent.pos, "", priceConfig_2.printer3, listProduct = listRemoved).let {
                        view.printServ.startActionPrintCookV2(context, preferencesHelper, it, message)
                    }
                }
                if (!priceConfig_2.printer4.isNullOrEmpty()) {
                    productNew.processed = productOld.processed
                    val listRemoved = listOf(productNew)
                    PrintCook(roomObject.name, jsonContent.pos, "", priceConfig_2.printer4, listProduct = listRemoved).let {
                        view.printServ.startActionPrintCookV2(context, preferencesHelper, it, message)
                    }
                }
                if (!priceConfig_2.printer5.isNullOrEmpty()) {
                    productNew.processed = productOld.processed
                    val listRemoved = listOf(productNew)
                    PrintCook(roomObject.name, jsonContent.pos, "", priceConfig_2.printer5, listProduct = listRemoved).let {
                        view.printServ.startActionPrintCookV2(context, preferencesHelper, it, message)
                    }
                }
            }
        }
    }

 /**
  * Collects the distinct extra group names once per attach; the list is mutated inside map on the
  * io thread.
  */
 private fun loadExtraToppingFromDb() {
        mDisposables.add(
            dataManager.getExtraFromDb().map { listExtra ->

                listExtra.forEach {
                    val group = it.extraGroup
                    // Null, blank and already-listed groups are skipped, so the list holds each
                    // name once.
                    if (!group.isNullOrBlank() && !listGroupExtra.contains(group)) {
                        listGroupExtra.add(group)
                    }
                }

            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = {
                        it.printStackTrace()
                    }, onComplete = {

                    }, onNext = {

                    })
        )
    }

    /**
     * Builds a product-id to promotions map from locally stored promotions and publishes it to
     * idToProductPromotions on the main thread.
     */
    private fun loadProductPromotionFromDb(){
        mDisposables.add(
                dataManager
                        .getProductPromotionsFromDb()
                        .map { listPromotion ->
                            val hashMap = hashMapOf<Int,MutableList<ProductPromotion>>()
                            // Keeps promotions that have scalePrices and whose second tier by
                            // minQuantity has no maxQuantity, or whose
                            // fixProductPromotionMinQuantity is 2.0; they are then processed in
                            // order of type.
                            listPromotion.filter { productPromotion ->
                                        !productPromotion.scalePrices.isNullOrEmpty()
                                    }
                                    .filter { productPromotion ->
                                        productPromotion.data
                                                ?.sortedBy { promotionDetail ->
                                                    promotionDetail.minQuantity
                                                }?.getOrNull(1)?.maxQuantity == null
                                                || productPromotion.data?.fixProductPromotionMinQuantity() == 2.0
                                    }.sortedBy { productPromotion ->
                                        productPromotion.type
                                    }.forEach { productPromotion ->
                                        if (!productPromotion.scalePrices.isNullOrEmpty()) {
                                            // Entries are read in order: for
                                            // "add_5;add_7;eliminated_5", product 7 keeps the
                                            // promotion and product 5 loses it again.
                                            productPromotion.scalePrices.split(";").forEach { entry ->
                                                val productId = entry.substringAfter("_").toInt()
                                                if (entry.startsWith("add_")) {
                                                    // Adding the same promotion twice to one product
                                                    // stores it twice; each elimination removes one
                                                    // occurrence.
                                                    if (hashMap.containsKey(productId)) {
                                                        hashMap[productId]?.add(productPromotion)
                                                    } else {
                                                        hashMap[productId] = mutableListOf(productPromotion)
                                                    }
                                                } else if (entry.startsWith("eliminated_")) {
                                                    // Elimination only affects a product already in the
                                                    // map and only this same promotion; an unknown
                                                    // product id is ignored.
                                                    hashMap[productId]?.let { model ->
                                                        val indexOf = model.indexOf(productPromotion)
                                                        if (indexOf != -1) {
                                                            model.removeAt(indexOf)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                            // The mutable lists are returned as plain lists for the published map.
                            hashMap as HashMap<Int, List<ProductPromotion>>
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onError = {
                        }, onComplete = {
                        }, onNext = {
                            idToProductPromotions = it
                            Timber.e("loadProductPromotionFromDb onNext $it")
                        })
        )
    }

    /**
     * Keeps only tree views whose names are at least four characters long and end in four digits:
     * "Set A0012" stays, "Combo" is dropped.
     */
    override fun loadTreeView(keySearch:String,offset:Int, action:(listTreeView:MutableList<TreeView>) -> Unit){
        // The search starts at the given offset; errors are ignored, so action is simply not
        // called.
        mDisposables.add(dataManager.getPriceBookTreeView(keySearch,offset,0)
                .map { treeViews ->
                    treeViews.filter { treeView ->
                        !treeView.name.isNullOrBlank() && (treeView.name?.length?:0) >=4
                                && treeView.name?.substring((treeView.name?.length?:0)-4)?.toIntOrNull() !=null
                    }.toMutableList()
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = {
                }, onComplete = {
                }, onNext = {
                    action.invoke(it)
                }))
    }

    /**
     * Reports the positions of this room that still hold unprinted orders.
     */
    override fun loadUsingPositions(roomId: Int, action: (List<String>) -> Unit) {
        // selectServerEventNonRx runs on the calling thread when this line is reached; only the
        // filtering runs in the chain.
        mDisposables.add(
                Observable.just(dataManager
                        .selectServerEventNonRx(roomId)
                ).map { listEvent ->
                    listEvent.filter {
                        // Events marked printed, for example by
                        // updateServerEventsPrintProvisional, are left out.
                        !it.jsonContent.printed
                    }.mapNotNull {
                        // A blank position falls back to the row key; entries where that is null
                        // too are dropped.
                        if (it.position.isNullOrBlank()) it.rowKey else it.position
                    }
                }.observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribeBy(onError = {
                        }, onComplete = {
                        }, onNext = {
                            action(it)
                        }))
    }

    /**
     * Sends a notice for a table. Without a title it is the gio_khach_vao string formatted with
     * the current time, and a title also appends the current user's name to the room name.
     */
    override fun paymentSendMessage(jsonContent : JsonContent?, title:String?) {
        val activeDate = jsonContent?.activeDate
        // The check reads the passed content, but the new time is written into mServerEvents, the
        // event last printed.
        if(!activeDate.isNullOrEmpty() && title == null){
            mServerEvents?.jsonContent?.activeDate = convertToTimeZone(Date())
        }

        // Offline, nothing is sent or queued; any activeDate change above still applies.
        if((context.applicationContext as CashierApplication).isOnline()) {
            // With a title, the message reads as the room name followed by the user name in
            // brackets; without one, only the room name.
            val message = "${jsonContent?.roomName ?: ""}${if(title != null) " (${preferencesHelper.currentUser.userName})" else ""}"
            val content = title ?: String.format(context.getString(R.string.gio_khach_vao), convertToStringTimeDate(Date()))
            mDisposables.add(
                    dataManager
                            .paymentSendMessage(message, content)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribeBy(onError = {
                            }, onComplete = {
                            }))
        }
    }

    /**
     * Records a provisional bill print on the event, stores it, and broadcasts it through the
     * given service.
     */
    override fun updateServerEventsPrintProvisional(cashiersService: CashiersService, serverEvents: ServerEvents?) {
        if(serverEvents == null){
            return
        }
        // The version bump and printed flag change the passed event before storing.
        serverEvents.version++
        val jsonContent = serverEvents.jsonContent
        jsonContent.printed = true
        val temporaryPrint = TemporaryPrint(
                createdDate = convertToTimeZone(Date()),
                total = jsonContent.total
        )
        // A new list is built with the print appended and assigned back, so the previous list
        // object is not changed.
        val listTemporaryPrint = jsonContent.moreAttributesLocal.temporaryPrints.toMutableList()
        listTemporaryPrint.add(temporaryPrint)
        jsonContent.moreAttributesLocal.temporaryPrints = listTemporaryPrint
        // Serialised with convertMoreAttributesLocalToString, unlike the toString used by the
        // other save paths.
        serverEvents.jsonContentString = jsonContent.convertMoreAttributesLocalToString().toString()
        // The transaction runs here on the calling thread; the service message is sent only if it
        // returned true.
        mDisposables.add(Observable.just(dataManager.updateServerEventTransaction(serverEvents))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = {
            }, onComplete = {
            }, onNext = {
                Timber.e("updateServerEventsPrintProvisional onNext")
                if(it) cashiersService.sendMessage(serverEvents = serverEvents.copy())
            }))
    }

    /**
     * Resolves a scanned code to a product, splitting out a weight first when electronic-weight
     * settings exist, and reports the product with that weight or shows a not-found toast.
     */
    override fun searchProductFollow(productCode: String, actionComplete: (product:Product,weightQuantity:Double?) ->Unit) {
        // Written inside the io-thread map and read in the main-thread onNext of the same chain,
        // so actionComplete sees the parsed weight.
        var weightQuantity : Double? = null

        mDisposables.add(
                Observable.just(weightPair)
                        .map { pair ->
                            var pCode = productCode

                            // Both parts of the weight settings must be non-null; otherwise the
                            // code is searched as scanned.
                            if(pair.first!= null && pair.second != null){
                                pair.run {
                                    // Returns the product code and quantity read from the scan; a
                                    // null code keeps the scanned code.
                                    val pairElectronic = dataManager.checkElectronicWeight(pCode,first!!,second!!)
                                    weightQuantity = pairElectronic.second
                                    pCode = pairElectronic.first ?: pCode
                                }
                            }

                            pCode
                        }
                        .flatMap { productCodeNew ->
                            dataManager.getOneProduct(productCodeNew)
                        }.map { product ->
                            if (product.isTimer) {
                                // Same stamping as actionTimeProduct: a zero-minute span with
                                // checkout one second after checkin.
                                val date = Date()
                                product.description = convertToStringWhenChooseProductIsTime(date, date, "0 ${context.getString(R.string.phut)}")
                                product.checkin = convertToTimeZone(date)
                                date.seconds += 1
                                product.checkout = convertToTimeZone(date)
                            }
                            product
                        }
                        .map { product ->
                            product.copy(listCustomOfProductModel = emptyList(), quantity = 1.0)
                        }
                        .take(1L)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onError = {
                            Timber.e("searchProductFollow onError ${it.message}")
                        }, onComplete = {
                        }, onNext = { product ->
                            Timber.e("searchProductFollow onNext")
                            if(product.id!=null) {
                                // Called only for a product with a non-null id; a result without
                                // an id shows the ma_vach_khong_ton_tai toast instead.
                                actionComplete(product,weightQuantity)

                                currentActivity?.run {
                                    showToast(product.name)
                                }
                            } else{
                                currentActivity?.run {
                                    showToast(R.string.ma_vach_khong_ton_tai)
                                }
                            }
                        }))
    }

    /**
     * Loads a product as a fresh single-quantity line without custom options; take(1) comes before
     * the mapping, so only the first emission is shaped.
     */
    override fun getProductDefault(productId:Int,action:(Product) -> Unit){
        // Errors are ignored, so action is not called for an unknown id.
        mDisposables.add(
                dataManager.getProduct(productId)
                        .take(1L)
                        .map { product ->
                            product.newOrderLine()
                        }
                        .map { product ->
                            product.copy(listCustomOfProductModel = emptyList(), quantity = 1.0)
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onError = {
                        }, onComplete = {
                        }, onNext = { product ->
                            action(product)
                        }))
    }

    /**
     * Loads partner groups with argument 1; a failed load becomes an empty list, which leaves
     * bestDiscount null.
     */
    override fun handlerChoosePartner(partner : Partner, doAction:(partner:Partner?)->Unit) {
        // take(1) means later group changes do not reprice the partner already chosen.
        mDisposables.add(dataManager.getPartnerGroup(1)
                .onErrorReturn { listOf() }
                .take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = {
                }, onComplete = {
                }, onNext = { listPartnerGroup ->
                    Timber.e("handlerChoosePartner onNext")
                    partner.bestDiscount = calculateDiscountPartner(partner,listPartnerGroup)
                    doAction(partner)
                }))
    }

    // best discount ratio among the groups the partner belongs to
    private fun calculateDiscountPartner(partner : Partner, listPartnerGroup:List<PartnerGroup>) : Double?{
        // null marks that no groups were loaded, while 0.0 below marks that the partner is in none
        // of them or no ratio is set.
        if(listPartnerGroup.isEmpty())
            return null

        // Keeps the groups listed in the partner's memberships: a partner in groups with ratios
        // 5.0 and null, but not in one with 10.0, gets 5.0.
        return listPartnerGroup.mapNotNull {
            val listDiscount = partner.partnerGroupMembers.filter { partnerGroupMember ->
                partnerGroupMember.groupId == it.id
            }

            if(listDiscount.isNotEmpty()){
                it
            } else{
                null
            }
        }.map {
            // A null ratio counts as 0 when comparing; if the chosen ratio is null, or no group
            // matches, the result is 0.0.
            it.discountRatio
        }.maxByOrNull {discount ->
            discount ?: 0.0
        } ?: 0.0
    }
}
