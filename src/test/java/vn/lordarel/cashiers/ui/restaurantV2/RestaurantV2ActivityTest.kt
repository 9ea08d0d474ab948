/*
 * Exercises the table order screen end to end under Robolectric. A room is tapped on a lazily
 * built MainActivity and RestaurantV2Activity is built from the intent that recorded. Lines are
 * then changed through their quantity dialog, added by feeding a decoded barcode into the
 * scanner's result handler, or changed through the menu. Each test checks what the screen shows,
 * what the test server holds for the order under row keys such as 1_A, what the data manager
 * stores locally, and which kitchen tickets reach the print queue. printSurface puts in a WebView
 * that always captures a black picture so queued tickets can be rendered, and printed reads them
 * back from the local print table.
 */
package vn.lordarel.cashiers.ui.restaurantV2

import android.content.Context
import android.graphics.Color
import android.graphics.Picture
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CompoundBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.data.local.DatabaseHelper
import vn.lordarel.cashiers.ui.main.MainActivity
import vn.lordarel.cashiers.ui.partner.PartnerActivity

@RunWith(RobolectricTestRunner::class)
class RestaurantV2ActivityTest {
    @get:Rule
    val testApp = TestApp()

    /**
     * Signs in and binds the service on first use; every open in a test goes through this one main
     * screen.
     */
    private val main by lazy {
        testApp.signIn()
        testApp.bindService()
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Taps the room in the main screen's list and opens the table's order, as a user does. */
    private fun openScreen(roomName: String): ActivityController<RestaurantV2Activity> {
        val rooms = main.findViewById<ListView>(R.id.listRoomView)!!
        testApp.waitUntil { rooms.adapter != null }
        val index = (0 until rooms.adapter.count).first { rooms.adapter.getItem(it) == roomName }
        rooms.performItemClick(null, index, index.toLong())
        val screen = Robolectric.buildActivity(RestaurantV2Activity::class.java, shadowOf(main).nextStartedActivity).setup()
        // The order page's view must exist before the screen is used.
        testApp.waitUntil { screen.get().page()?.view != null }
        // Alternates idling the main looper with short sleeps, giving results that arrive late a
        // chance to run before the test reads the screen.
        repeat(5) { testApp.idle(); Thread.sleep(20) }
        return screen
    }

    private fun open(roomName: String) = openScreen(roomName).get()

    private fun RestaurantV2Activity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.recycleMenuConfirmed)!!
        val adapter = list.adapter!!
        // Builds and binds a fresh holder for every adapter position instead of reading the
        // RecyclerView's children, so every line is read whether or not it was laid out, and
        // clicks on these views reach the listeners that binding set.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A line as name, quantity and unit price, such as Phở bò 2 55,000.
     */
    private fun RestaurantV2Activity.lines() = rows().map { "${it.text(R.id.tvName)} ${it.text(R.id.tvQuantity)} ${it.text(R.id.tvPrice)}" }

    private fun RestaurantV2Activity.menu(id: Int) = shadowOf(this).clickMenuItem(id)

    /** Chooses the item of the single-choice dialog now shown. */
    private fun choose(item: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        dialog.listView.performItemClick(null, items.indexOf(item), 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        testApp.idle()
    }

    private fun dialogItems(): List<String> {
        val adapter = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    /**
     * Collects EditTexts depth first, in child order.
     */
    private fun View.editTexts(): List<EditText> = when (this) {
        is EditText -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).editTexts() }
        else -> listOf()
    }

    /** Taps the line and types its new quantity and note. */
    private fun RestaurantV2Activity.changeQuantity(name: String, quantity: String, note: String = "") {
        rows().first { it.text(R.id.tvName) == name }.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's first two EditTexts, in view order, are taken as quantity and note; any
        // more are ignored, and fewer than two throws.
        val (quantityView, noteView) = dialog.window!!.decorView.editTexts()
        quantityView.setText(quantity)
        noteView.setText(note)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        testApp.idle()
    }

    /** Points the camera at a code: the scanner's decoder reports it, and the device beeps. */
    private fun RestaurantV2Activity.scan(code: String) {
        // Any sound gets a 200 ms length and no preparing delay, so the beep can play under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val barcodeView = findViewById<CompoundBarcodeView>(R.id.barcodeView)!!.barcodeView
        // resultHandler is private in BarcodeView, so it is read by reflection.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(barcodeView) as Handler
        // Posts zxing's decode-succeeded message with an EAN-13 result to that handler, so the
        // screen's barcode callback runs as after a scan by the camera.
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
            BarcodeResult(Result(code, null, null, BarcodeFormat.EAN_13), null)).sendToTarget()
        repeat(5) { testApp.idle(); Thread.sleep(20) }
    }

    /**
     * JsonContent is a JSON string inside the server event, so it is parsed again into an object.
     */
    private fun serverOrder(rowKey: String): JsonObject =
        JsonParser.parseString(testApp.server.serverEvent(1, rowKey)!!["JsonContent"].asString).asJsonObject

    private fun serverLine(rowKey: String, name: String): JsonObject =
        serverOrder(rowKey)["OrderDetails"].asJsonArray.map { it.asJsonObject }.first { it["Name"].asString == name }

    /** The print surface that turns a queued ticket into a picture; with no printer it waits to be printed again. */
    private fun printSurface() = testApp.component.printService().setWebview(object : WebView(testApp.app) {
        // capturePicture always returns a 384 by 200 black picture, so every ticket renders to the
        // same image; the page-load callbacks run at once on the shadow, so the print service sees
        // the page as loaded.
        override fun capturePicture() = Picture().apply {
            beginRecording(384, 200).drawColor(Color.BLACK)
            endRecording()
        }
    }.also { shadowOf(it).performSuccessfulPageLoadClientCallbacks() }, null)

    /** The tickets that went through the print queue, once it is empty and they are so many. */
    private fun printed(count: Int = 1): List<String> {
        // Read afresh from the database on each call.
        val waiting = { DatabaseHelper(testApp.app).getWaitingPrintData().map { it.html } }
        // Each check advances one step first so queued work keeps moving; the wait ends when
        // nothing is printing and at least count tickets are waiting.
        testApp.waitUntil { testApp.advance(1); !testApp.app.isPrinting && waiting().size >= count }
        return waiting()
    }

    private fun offline() = shadowOf(testApp.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    @Test
    fun roomListOpensATablesOrder() {
        val empty = open("Bàn 2")
        assertEquals("Bàn 2 [A]", empty.supportActionBar!!.title)
        // An empty table shows no lines and the empty notice.
        assertEquals(listOf<String>(), empty.lines())
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.tvEmpty)!!.visibility)

        val table = open("Bàn 1")
        // This table holds 2 coffees at 25,000 and 2 phở at 55,000.
        testApp.waitUntil { table.lines() == listOf("Cà phê sữa 2 25,000", "Phở bò 2 55,000") }
        assertEquals(View.GONE, table.findViewById<View>(R.id.tvEmpty)!!.visibility)
    }

    @Test
    fun barcodeAddsTheProductOrTellsItIsUnknown() {
        val table = open("Bàn 2")
        table.menu(R.id.action_barcode)
        table.scan("CF01")
        testApp.waitUntil { table.lines() == listOf("Cà phê đen 1 20,000") }
        // A known code adds one unit and toasts the product name.
        assertEquals("Cà phê đen", ShadowToast.getTextOfLatestToast())

        table.scan("8930000000000")
        // An unknown EAN-13 only toasts.
        testApp.waitUntil { ShadowToast.getTextOfLatestToast() == "Mã vạch không tồn tại" }

        // a scale label: prefix 21, product 00012, 0.25 kg
        table.scan("2100012002505")
        testApp.waitUntil { table.lines() == listOf("Cà phê đen 1 20,000", "Thịt bò khô 0.25 800,000") }
        testApp.advance(1)
        // The order exists on the server only after a sync step, so it is awaited before the
        // weighed quantity is read.
        testApp.waitUntil { testApp.server.serverEvent(1, "2_A") != null }
        assertEquals(0.25, serverLine("2_A", "Thịt bò khô")["Quantity"].asDouble, 0.0)
    }

    @Test
    fun aNewQuantityIsSavedSentAndGoesToTheKitchen() {
        val table = open("Bàn 1")
        printSurface()
        table.changeQuantity("Phở bò", "3")
        // Two changes in a row: 2 to 3, then 3 to 4.
        table.changeQuantity("Phở bò", "4")
        testApp.advance(1)
        // Waits for Version 3 on the server before reading the line.
        testApp.waitUntil { testApp.server.serverEvent(1, "1_A")!!["Version"].asInt == 3 }
        assertEquals(4.0, serverLine("1_A", "Phở bò")["Quantity"].asDouble, 0.0)
        val stored = testApp.component.dataManager().getMapServerEvent(true)[1]!![0].jsonContent
        assertEquals(4.0, stored.orderDetails.first { it.name == "Phở bò" }.quantity, 0.0)
        // 2 × 25,000 + 4 × 55,000 = 270,000.
        assertEquals(270000.0, stored.total, 0.0)
        // one ticket, of the 2 the kitchen does not have yet
        val tickets = printed()
        assertEquals(1, tickets.size)
        // From 2 to 4, the ticket shows the 2 added.
        assertTrue(tickets[0].contains("Phở bò") && tickets[0].contains("2 Tô"))
        // the kitchen has the order's lines now
        assertTrue(table.serverEvents!!.jsonContent.orderDetails.all { it.processed == it.quantity })
    }

    @Test
    fun whatTheKitchenHasHadIsStoredAndSentSoAfterASyncItIsNotPrintedAgain() {
        val table = open("Sân vườn 1")
        printSurface()
        table.menu(R.id.action_barcode)
        table.scan("CF01")
        testApp.advance(1)
        // A Processed count of 1 on the server shows the coffee was recorded as sent to the
        // kitchen.
        testApp.waitUntil { testApp.server.serverEvent(1, "4_A")?.let { serverLine("4_A", "Cà phê đen")["Processed"].asDouble } == 1.0 }
        // The sync runs between the two scans, so the Processed count has to come back through it.
        testApp.component.dataManager().syncAllData().blockingAwait()
        val again = open("Sân vườn 1")
        again.menu(R.id.action_barcode)
        again.scan("BL01")
        testApp.advance(1)
        // The second ticket holds only Bia lon, not the coffee printed before the sync.
        val ticket = printed(2)[1]
        assertTrue(ticket, ticket.contains("Bia lon") && !ticket.contains("Cà phê đen"))
    }

    @Test
    fun aChangeMadeJustBeforeLeavingTheTableIsStoredSentAndPrinted() {
        val screen = openScreen("Bàn 3")
        printSurface()
        screen.get().changeQuantity("Bún bò Huế", "2")
        // The controller takes the screen through pause, stop and destroy right after the change,
        // and the change must still reach the server, the local store and the printer.
        screen.pause().stop().destroy()
        testApp.waitUntil { serverLine("3_A", "Bún bò Huế")["Quantity"].asDouble == 2.0 }
        val stored = testApp.component.dataManager().getMapServerEvent(true)[3]!![0].jsonContent
        assertEquals(2.0, stored.orderDetails.first { it.name == "Bún bò Huế" }.quantity, 0.0)
        assertTrue(printed().single().contains("Bún bò Huế"))
    }

    @Test
    fun takingBackWhatTheKitchenHasPrintsACancelTicketAndKeepsAHistory() {
        val table = open("Bàn 1")
        printSurface()
        table.changeQuantity("Phở bò", "1", "Khách đổi món")
        testApp.waitUntil { testApp.server.roomHistories(1).isNotEmpty() }
        // One history for taking 1 of the 2 phở back: room 1, quantity 1, total 1 × 55,000,
        // product 6, with the typed note.
        val history = testApp.server.roomHistories(1).single()
        assertEquals(listOf(1, 1.0, 55000.0, 6, "Khách đổi món"),
            listOf(history["RoomId"].asInt, history["Quantity"].asDouble, history["Total"].asDouble, history["ProductId"].asInt, history["Note"].asString))
        // The cancel ticket carries the note.
        assertTrue(printed().single().contains("Khách đổi món"))
        testApp.advance(1)
        testApp.waitUntil { serverLine("1_A", "Phở bò")["Quantity"].asDouble == 1.0 }

        // more than the kitchen has: no cancel ticket, no history
        table.changeQuantity("Cà phê sữa", "3")
        testApp.advance(1)
        testApp.waitUntil { serverLine("1_A", "Cà phê sữa")["Quantity"].asDouble == 3.0 }
        // The history count stays at the one entry from before.
        assertEquals(1, testApp.server.roomHistories(1).size)
    }

    @Test
    fun takingBackALineWithOnlyAnExtraPrinterSendsItsCancelTicketThereToo() {
        // The server gets an order for this table before it is opened: 2 of Sinh tố bơ, both
        // already processed, naming Printer3 in PriceConfig2.
        testApp.server.putServerEvent(1, JsonObject().apply {
            addProperty("RowKey", "2_A"); addProperty("RoomId", 2); addProperty("Position", "A"); addProperty("Version", 1)
            addProperty("JsonContent", "{\"OrderDetails\":[{\"Id\":4,\"Name\":\"Sinh tố bơ\",\"Quantity\":2,\"Processed\":2,\"Price\":40000,\"PriceConfig2\":{\"Printer3\":\"Bar\"}}]}")
        })
        val table = open("Bàn 2")
        printSurface()
        // printed(2) waits for both cancel tickets before they are counted.
        table.changeQuantity("Sinh tố bơ", "1", "Khách đổi món")
        // to the default printer and to the third one
        assertEquals(2, printed(2).count { it.contains("Khách đổi món") })
    }

    @Test
    fun offlineTheHistoryStaysOnTheDeviceUntilTheNextSync() {
        val table = open("Bàn 1")
        offline()
        // Quantity 0 removes the line, so only the coffee is left.
        table.changeQuantity("Phở bò", "0", "Hết món")
        // Offline the history goes to the device's table, and the server gets none.
        testApp.waitUntil { DatabaseHelper(testApp.app).getOfflineRoomHistories().isNotEmpty() }
        assertEquals(listOf("Cà phê sữa 2 25,000"), table.lines())
        assertTrue(testApp.server.roomHistories(1).isEmpty())

        // The sync sends the history, note and all, and clears the local copy.
        testApp.component.dataManager().syncAllData().blockingAwait()
        assertEquals("Hết món", testApp.server.roomHistories(1).single()["Note"].asString)
        assertTrue(DatabaseHelper(testApp.app).getOfflineRoomHistories().isEmpty())
    }

    @Test
    fun theRoomsTimeProductIsAdded() {
        val table = open("Phòng VIP")
        table.menu(R.id.action_time_product)
        // The time line is added after the two existing ones.
        testApp.waitUntil { table.rows().size == 3 }
        val line = table.rows()[2]
        assertEquals("Tiền giờ phòng VIP", line.text(R.id.tvName))
        assertTrue(line.text(R.id.tvDescription).endsWith("(0 phút)"))
        // a line sold by time is not taken back
        line.performClick()
        // Tapping a line sold by time only toasts, opening no quantity dialog.
        assertEquals("Không trả lại được hàng tính theo thời gian", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPriceBookRepricesTheLines() {
        val table = open("Bàn 1")
        table.menu(R.id.action_price_book)
        testApp.waitUntil { ShadowDialog.getLatestDialog() != null }
        // Three price books are offered by name.
        assertEquals(listOf("Bảng giá chung", "Bảng giá Tết 2026", "Bảng giá sỉ 2025"), dialogItems())
        choose("Bảng giá Tết 2026")
        // 2 × 30,000 + 2 × 65,000 = 190,000 after repricing.
        testApp.waitUntil { table.lines() == listOf("Cà phê sữa 2 30,000", "Phở bò 2 65,000") }
        assertEquals("Bảng giá Tết 2026", table.supportActionBar!!.subtitle)
        testApp.advance(1)
        // PriceBookId 1 and the new total have to reach the server.
        testApp.waitUntil { serverOrder("1_A")["PriceBookId"]?.asInt == 1 }
        assertEquals(190000.0, serverOrder("1_A")["Total"].asDouble, 0.0)

        // a product added later takes the price book's price
        table.menu(R.id.action_barcode)
        table.scan("BL01")
        // Bia lon comes in at 20,000, the price book's price.
        testApp.waitUntil { "Bia lon 1 20,000" in table.lines() }
    }

    @Test
    fun aCustomerGetsTheBestDiscountOfTheirGroups() {
        val table = open("Bàn 1")
        table.menu(R.id.action_partner)
        val partners = Robolectric.buildActivity(PartnerActivity::class.java, shadowOf(table).nextStartedActivity).setup().get()
        val list = partners.findViewById<ListView>(R.id.listPartner)!!
        testApp.waitUntil { list.adapter.count > 0 }
        // Tapping the first customer closes the list and returns to the table.
        list.performItemClick(null, 0, 0)
        assertTrue(partners.isFinishing)
        testApp.waitUntil { table.findViewById<TextView>(R.id.tvPartner)!!.text == "Khách hàng: Phạm Thu Trang, giảm 10%" }
        // 160,000 less 10% is 144,000.
        assertEquals("Tổng cộng: 144,000", table.findViewById<TextView>(R.id.tvTotal)!!.text)
        testApp.advance(1)
        testApp.waitUntil { serverOrder("1_A")["DiscountRatio"]?.asDouble == 10.0 }
    }

    @Test
    fun aProvisionalPrintIsRecordedAndSent() {
        val table = open("Bàn 1")
        table.menu(R.id.action_provisional)
        // The provisional print raises the server's Version to 2.
        testApp.waitUntil { testApp.server.serverEvent(1, "1_A")!!["Version"].asInt == 2 }
        val order = serverOrder("1_A")
        assertTrue(order["Printed"].asBoolean)
        // MoreAttributes is a JSON string; its TemporaryPrints holds one entry at the full
        // 160,000.
        val prints = JsonParser.parseString(order["MoreAttributes"].asString).asJsonObject["TemporaryPrints"].asJsonArray
        assertEquals(160000.0, prints.single().asJsonObject["Total"].asDouble, 0.0)
    }

    @Test
    fun positionsInUseAndANewOne() {
        val table = open("Bàn 1")
        table.menu(R.id.action_positions)
        testApp.waitUntil { ShadowDialog.getLatestDialog() != null }
        // Positions offered for this table.
        assertEquals(listOf("A", "B"), dialogItems())
        choose("B")
        // Position B is a separate order on the same table, with no lines yet.
        testApp.waitUntil { table.supportActionBar!!.title == "Bàn 1 [B]" && table.lines().isEmpty() }
    }

    @Test
    fun aNewOrderTellsTheStaffWhenTheGuestsCame() {
        val table = open("Bàn 2")
        table.menu(R.id.action_barcode)
        table.scan("CF02")
        // The first item on an empty table sends one message titled with the table.
        testApp.waitUntil { testApp.server.messages(1).isNotEmpty() }
        val message = testApp.server.messages(1).single()
        assertEquals("Bàn 2", message["Title"].asString)
        assertTrue(message["Content"].asString.startsWith("Giờ khách vào: "))

        // offline nothing is sent
        val other = open("Sân vườn 1")
        // Going offline after opening, the new order's line is still added, but no second message
        // is sent.
        offline()
        other.menu(R.id.action_barcode)
        other.scan("CF02")
        testApp.waitUntil { "Cà phê sữa 1 25,000" in other.lines() }
        assertEquals(1, testApp.server.messages(1).size)
    }
}
