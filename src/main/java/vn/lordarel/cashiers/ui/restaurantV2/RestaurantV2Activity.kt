/*
 * Edits one table's order, which is found by the room passed as JSON in the intent and the current
 * position letter. The order lives in serverEvents and is fetched by loadOrder through the
 * presenter. Barcode scans, search results, price books and customers change it through the page
 * fragment or saveOrder, which recounts the total, redraws the page and hands the order to the
 * presenter. The activity also binds CashiersService for the provisional print and receives the
 * chosen customer as a bus event. Changing the position reloads everything for the new position.
 */
package vn.lordarel.cashiers.ui.restaurantV2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Date
import javax.inject.Inject
import timber.log.Timber
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.CashiersService
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.PrintService
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashiers.data.model.Room
import vn.lordarel.cashiers.data.model.SendDataChangePartner
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashiers.ui.handler.BarcodeScanner
import vn.lordarel.cashiers.ui.partner.PartnerActivity
import vn.lordarel.cashiers.ui.pay.PayActivity
import vn.lordarel.cashiers.ui.restaurantV2.fragment.PageRestaurantFragment
import vn.lordarel.cashiers.ui.searchv2.SearchActivityV2
import vn.lordarel.cashiers.ui.searchv2.SearchPresenterV2
import vn.lordarel.cashiers.ui.transformtable.TransformActivity
import vn.lordarel.cashiers.util.extension.convertToTimeZone
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * The order of a table (a position of a room), opened from the room list: its lines, products by
 * barcode, the room's time, the price book, the customer, the provisional print and the positions.
 */
class RestaurantV2Activity : BaseActivity(), RestaurantV2Contract.View {
    @Inject
    lateinit var presenter: RestaurantV2Presenter

    @Inject
    lateinit var searchPresenter: SearchPresenterV2

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    override lateinit var printServ: PrintService

    /**
     * Set from the intent in createVariableStart; code that runs earlier must not read it.
     */
    lateinit var room: Room
    /**
     * The position letter within the room, starting at A; choosePosition changes it and reloads
     * the order.
     */
    var position = "A"

    /** The table's order; null while it has none. */
    var serverEvents: ServerEvents? = null

    /**
     * Created in createVariableView, which must run before onResume and onPause use it.
     */
    lateinit var barcodeScanner: BarcodeScanner
    /**
     * Assigned only once the service connects, which is why the provisional print checks
     * isInitialized.
     */
    lateinit var cashiersService: CashiersService

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            cashiersService = (binder as CashiersService.LocalBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    companion object {
        const val EXTRA_ROOM = "extra_room"

        /**
         * The room travels as JSON and is parsed back in createVariableStart, so Room must
         * round-trip through Gson.
         */
        fun intent(context: Context, room: Room): Intent =
            Intent(context, RestaurantV2Activity::class.java).putExtra(EXTRA_ROOM, Gson().toJson(room))
    }

    override fun createLayout() {
        // Injection and attaching the presenter come before setContentView, so later steps find
        // them ready.
        activityComponent.inject(this)
        presenter.attachView(this)
        setContentView(R.layout.activity_restaurant_v2)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
        room = Gson().fromJson(intent.getStringExtra(EXTRA_ROOM), Room::class.java)
        // The presenter keeps the room and this activity for its own requests.
        presenter.roomObject = room
        presenter.currentActivity = this
        dataManager.setCurrentRoomId(room.id)
        // BIND_AUTO_CREATE creates the service if it isn't running; onDestroy unbinds it.
        bindService(Intent(this, CashiersService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun createVariableView() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
        barcodeScanner = BarcodeScanner(this) { code ->
            if (code != BarcodeScanner.ACTION_ZOOM_IN) {
                presenter.searchProductFollow(code) { product, weight ->
                    weight?.let { product.quantity = it }
                    page()?.addOrUpdateMenuConfirmed(product)
                }
            }
        }
        displayFragment(R.id.layoutFragmentOverAll, PageRestaurantFragment::class.java.canonicalName!!, Bundle())
    }

    override fun createVariableNormal() {
        loadOrder()
    }

    override fun onResume() {
        super.onResume()
        barcodeScanner.resume()
    }

    override fun onPause() {
        barcodeScanner.pause()
        super.onPause()
    }

    override fun onDestroy() {
        presenter.detachView()
        // Unbinds the service bound in createVariableStart, so the binding lasts exactly as long
        // as this activity.
        unbindService(serviceConnection)
        super.onDestroy()
    }

    /**
     * Null until the fragment is attached, so each caller uses ?. and skips the step then.
     */
    fun page(): PageRestaurantFragment? =
        supportFragmentManager.findFragmentById(R.id.layoutFragmentOverAll) as? PageRestaurantFragment

    private fun loadOrder() {
        // The title is the room name and position, e.g. "Room 1 [B]".
        setTitleActionBar("${room.name} [$position]")
        supportActionBar?.subtitle = null
        // Cleared before loading, so menu actions and saveOrder do nothing with the previous
        // position's order while the new one is pending.
        serverEvents = null
        page()?.showOrder()
        // The first callback gets the order, null when the table has none, and recounts its total
        // before redrawing; the second sets the subtitle to the price book's name.
        presenter.loadJsonContent(room.id, position, {
            serverEvents = it
            it?.jsonContent?.countTotal()
            page()?.showOrder()
        }, { supportActionBar?.subtitle = it.name })
    }

    /** The table's order, begun now when it has none. */
    fun orderOrNew(): ServerEvents = serverEvents ?: ServerEvents(roomId = room.id, position = position).apply {
        // A new order gets the room's name, the position and the current time passed through
        // convertToTimeZone. Storing it in serverEvents makes later calls reuse it instead of
        // starting another.
        jsonContent = JsonContent(roomName = room.name.orEmpty(), pos = position, activeDate = convertToTimeZone(Date())).also { it.roomId = room.id }
        serverEvents = this
    }

    /** Counts the total, shows the order, then saves and sends it (after a short pause) with its kitchen tickets. */
    fun saveOrder() {
        // Does nothing while the table has no order.
        val serverEvents = serverEvents ?: return
        serverEvents.jsonContent.countTotal()
        page()?.showOrder()
        presenter.updateServerEvents(serverEvents)
    }

    /** The order's total: its lines less the order's discount. */
    private fun JsonContent.countTotal() {
        // The discount is a percentage: lines worth 200,000 with a discountRatio of 10 give
        // 200,000 × 0.9 = 180,000.
        total = totalOrderDetail(false) * (1 - discountRatio / 100)
    }

    /**
     * Both paths go through sendMessage, so sending now and sending a change are the same request.
     */
    override fun sendDataNowFromClientToServer(serverEvents: ServerEvents) = sendMessage(serverEvents)

    /** Not tied to this screen: a change saved as it closes is still sent. */
    override fun sendMessage(serverEvents: ServerEvents) {
        // Subscribed on the IO scheduler with errors only logged; the outcome is never shown to
        // the user.
        dataManager.sendServerEvents(serverEvents).subscribeOn(Schedulers.io()).subscribeBy(onError = { Timber.e(it) })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.restaurant, menu)
        // The room-time item shows only for rooms that have a time product.
        menu.findItem(R.id.action_time_product).isVisible = room.productId != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_barcode -> barcodeScanner.showBarcodeScan()
            R.id.action_time_product -> page()?.let { presenter.actionTimeProduct(it, searchPresenter) }
            R.id.action_price_book -> choosePriceBook()
            R.id.action_partner -> choosePartner()
            // Ignored until the service has connected.
            R.id.action_provisional -> if (this::cashiersService.isInitialized) {
                presenter.updateServerEventsPrintProvisional(cashiersService, serverEvents)
            }
            R.id.action_positions -> choosePosition()
            R.id.action_transform -> startActivity(TransformActivity.intent(this, room, position))
            // Pay opens only when the table has an order, and PayActivity gets that order's
            // JsonContent.
            R.id.action_pay -> serverEvents?.let { startActivity(PayActivity.intent(this, it.jsonContent)) }
            // The chosen products come back in onActivityResult under REQUEST_PRODUCTS.
            R.id.action_search -> startActivityForResult(Intent(this, SearchActivityV2::class.java), SearchActivityV2.REQUEST_PRODUCTS)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** The products chosen in the search join the order. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each chosen product goes to the page one at a time, through the same method a barcode
        // scan uses.
        if (requestCode == SearchActivityV2.REQUEST_PRODUCTS && resultCode == RESULT_OK) SearchActivityV2.products(data).forEach { page()?.addOrUpdateMenuConfirmed(it) }
    }

    private fun choosePriceBook() {
        // Needs an order; without one the menu item does nothing.
        val serverEvents = serverEvents ?: return
        presenter.loadTreeView("", 0) { priceBooks ->
            val names = listOf(getString(R.string.bang_gia_chung)) + priceBooks.map { it.name.orEmpty() }
            // Index 0 stands for the general price book with id 0, so names and ids stay aligned,
            // e.g. books 5 and 8 give ids [0, 5, 8]; indexOf gives -1 for a book not in the list.
            val ids = listOf(0) + priceBooks.map { it.id }
            showDialogSingleChoice(getString(R.string.bang_gia), names, ids.indexOf(serverEvents.jsonContent.safePriceBookId), true, getString(R.string.chon)) { index, name ->
                val jsonContent = serverEvents.jsonContent
                // The id is stored as text on the order before the prices are reloaded for that
                // book.
                jsonContent.priceBookId = ids[index].toString()
                presenter.manyProductPrice(ids[index], SendDataChangePartner(jsonContent.partner?.id ?: 0), jsonContent, true) {
                    // The subtitle shows the book's name, or nothing for the general book, and the
                    // order is saved once the prices have changed.
                    supportActionBar?.subtitle = if (ids[index] > 0) name else null
                    saveOrder()
                }
            }
        }
    }

    private fun choosePartner() {
        // Opens the customer list marked as coming from this screen; the choice comes back as a
        // bus event.
        if (serverEvents != null) startActivity(Intent(this, PartnerActivity::class.java).putExtra(PartnerActivity.EXTRA_FROM_RESTAURANT, true))
    }

    /** The customer chosen in the customer list becomes the order's. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPartnerChooseCompleted(event: BusEvent.PartnerChooseCompleted) {
        val serverEvents = serverEvents ?: return
        presenter.handlerChoosePartner(event.partner) { partner ->
            serverEvents.jsonContent.partner = partner
            // No customer, or one without bestDiscount, resets the discount to 0, and saveOrder
            // then uses it in the total.
            serverEvents.jsonContent.discountRatio = partner?.bestDiscount ?: 0.0
            saveOrder()
        }
    }

    /** The positions of the room in use, and the next free one, to open. */
    private fun choosePosition() {
        presenter.loadUsingPositions(room.id) { used ->
            val positions = used + ('A'..'Z').map { it.toString() }.first { it !in used }
            showDialogSingleChoice(getString(R.string.vi_tri), positions, positions.indexOf(position), true, getString(R.string.chon)) { index, _ ->
                position = positions[index]
                loadOrder()
            }
        }
    }
}
