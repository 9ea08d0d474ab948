/*
 * Robolectric tests for the product search that a table's order opens, driven the way a user
 * reaches it: main screen room list, then the table screen, then its search menu item. Rows are
 * read by binding every adapter position into a fresh view holder, and each check polls with
 * testApp.waitUntil because loading finishes later. Offline cases stop the stub server so that
 * categories and keyword results must come from the device. The last test hands the search result
 * back to the table screen, then compares the order lines kept on the device and on the server.
 */
package vn.lordarel.cashiers.ui.searchv2

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.data.local.DatabaseHelper
import vn.lordarel.cashiers.stub.PosServer
import vn.lordarel.cashiers.ui.main.MainActivity
import vn.lordarel.cashiers.ui.restaurantV2.RestaurantV2Activity

@RunWith(RobolectricTestRunner::class)
class SearchActivityV2Test {
    @get:Rule
    val testApp = TestApp()

    /**
     * Set by open() and read by the last test, which hands the search result back to this screen
     * through the kept request; a test must call open() before using either.
     */
    private lateinit var table: RestaurantV2Activity
    private lateinit var request: Intent

    /** Opens the table's order from the main screen's room list, then its product search (with the server stopped: offline). */
    private fun open(roomName: String = "Bàn 2", offline: Boolean = false): SearchActivityV2 {
        testApp.signIn()
        testApp.bindService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rooms = main.findViewById<ListView>(R.id.listRoomView)!!
        testApp.waitUntil { rooms.adapter != null }
        // Throws NoSuchElementException if no room carries roomName, so a mistyped name fails here
        // rather than opening the wrong table.
        val index = (0 until rooms.adapter.count).first { rooms.adapter.getItem(it) == roomName }
        rooms.performItemClick(null, index, index.toLong())
        table = Robolectric.buildActivity(RestaurantV2Activity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The search menu item is clicked only after the table's page has a view; when offline,
        // the server stops only after that, so the table loads and only the search runs without
        // it.
        testApp.waitUntil { table.page()?.view != null }
        if (offline) testApp.server.stop()
        shadowOf(table).clickMenuItem(R.id.action_search)
        // The request intent is kept because receiveResult later needs it to route the search's
        // result back to the table.
        request = shadowOf(table).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(SearchActivityV2::class.java, request).setup().get()
    }

    /**
     * Every adapter position is bound into a new view holder, including positions not laid out on
     * screen. Each call builds new views, so views returned earlier do not follow later changes.
     */
    private fun RecyclerView.rows(): List<View> = (0 until adapter!!.itemCount).map { i ->
        adapter!!.createViewHolder(this, adapter!!.getItemViewType(i)).also { adapter!!.bindViewHolder(it, i) }.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Null until the fragment and its view exist; tiles() then returns an empty list rather than
     * failing.
     */
    private fun SearchActivityV2.productList() =
        supportFragmentManager.findFragmentById(R.id.layoutFragmentOverAll)?.view?.findViewById<RecyclerView>(R.id.recycleProducts)

    private fun SearchActivityV2.tiles() = productList()?.rows().orEmpty()

    /**
     * Joins name and price text; in the tests below, a chosen quantity also shows up in this text,
     * as in "Cà phê đen 20,000 x 2".
     */
    private fun SearchActivityV2.products() = tiles().map { "${it.text(R.id.tvProductName)} ${it.text(R.id.tvProductPrice)}" }

    private fun SearchActivityV2.total() = findViewById<Button>(R.id.btnDone).text.toString()

    /** Waits, the clock going on, until the search shows these products under this title. */
    private fun SearchActivityV2.waitFor(title: String, products: List<String>) =
        testApp.waitUntil { testApp.advance(1); supportActionBar!!.title == title && products() == products }

    /**
     * Submit is false, so only the query text changes; the search still runs, as the tests below
     * show.
     */
    private fun SearchActivityV2.type(text: String) = findViewById<SearchView>(R.id.searchView).setQuery(text, false)

    /** Long-taps the product and types how many. */
    private fun SearchActivityV2.askQuantity(index: Int, quantity: String) {
        tiles()[index].performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // single() fails if the dialog holds no EditText or more than one, so a changed dialog
        // layout shows up here.
        dialog.window!!.decorView.editTexts().single().setText(quantity)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        testApp.idle()
    }

    /**
     * Collects EditTexts depth-first through nested ViewGroups; any other view adds nothing.
     */
    private fun View.editTexts(): List<EditText> = when (this) {
        is EditText -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).editTexts() }
        else -> listOf()
    }

    private val coffees = listOf("Cà phê đen 20,000", "Cà phê sữa 25,000")
    private val beef = listOf("Phở bò 55,000", "Bún bò Huế 50,000", "Cơm rang dưa bò 45,000", "Thịt bò khô 800,000")

    @Test
    fun categoriesShowTheirProductsPageByPage() {
        // 21 more dishes: "Món ăn" has 25, two pages
        val seed = JsonParser.parseString(File("stubs/server/seed.json").readText()).asJsonObject
        val products = seed["Products"].asJsonArray
        // Copies the product at index 5 twenty-one times, with ids 100 to 120 and names "Món 0" to
        // "Món 20". The copies keep its 55,000 price, so the last tile checked below is "Món 20
        // 55,000".
        repeat(21) { i -> products.add(products[5].deepCopy().asJsonObject.apply { addProperty("Id", 100 + i); addProperty("Name", "Món $i") }) }
        testApp.server.stop()
        // The edited seed goes to a temp file, and the stub server restarts on that file before
        // open(), so the app loads the larger menu.
        testApp.server = PosServer.start(9365, File.createTempFile("seed", ".json").apply { writeText(seed.toString()) }.toPath())

        val search = open()
        search.waitFor("Cà phê", coffees)
        val categories = search.findViewById<RecyclerView>(R.id.recycleCategories)!!.rows()
        assertEquals(listOf("Cà phê", "Trà & Sinh tố", "Món ăn", "Đồ uống đóng chai"), categories.map { it.text(R.id.tvCategoryName) })
        categories[2].performClick()
        // The first page holds 20 tiles; scrolling to index 19, the last one loaded, brings in the
        // other 5, making 25.
        testApp.waitUntil { search.tiles().size == 20 }
        search.productList()!!.scrollToPosition(19)
        testApp.waitUntil { search.tiles().size == 25 }
        assertEquals("Món 20 55,000", search.products().last())
    }

    @Test
    fun aKeywordIsSearchedOnTheServer() {
        val search = open()
        search.waitFor("Cà phê", coffees)
        // the device knows no product now: what is found comes from the server
        DatabaseHelper(testApp.app).replaceProducts(listOf())
        // Upper-case "BÒ" still finds the products spelled "bò", so matching here ignores case.
        search.type("BÒ")
        search.waitFor("Tìm kiếm", beef)
        assertEquals(View.GONE, search.findViewById<View>(R.id.recycleCategories)!!.visibility)
        search.type("pizza")
        // Nothing matches "pizza": the empty view is looked up from the root view because it sits
        // outside the RecyclerView.
        testApp.waitUntil { testApp.advance(1); search.productList()?.rootView?.findViewById<View>(R.id.tvEmpty)?.visibility == View.VISIBLE }
    }

    @Test
    fun offlineTheCategoriesAndTheirProductsComeFromTheDevice() {
        open(offline = true).waitFor("Cà phê", coffees)
    }

    @Test
    fun offlineTheKeywordIsSearchedOnTheDevice() {
        val search = open()
        search.waitFor("Cà phê", coffees)
        // The server stops after the categories have loaded, so only the keyword search below runs
        // without it, and it must give the same beef list.
        testApp.server.stop()
        search.type("bò")
        search.waitFor("Tìm kiếm", beef)
    }

    @Test
    fun chosenProductsTheirQuantitiesAndTheTotal() {
        val search = open()
        search.waitFor("Cà phê", coffees)
        // each total is counted apart on another thread: tap as a person does, one after the other
        listOf(0, 0, 1).forEachIndexed { count, tile ->
            search.tiles()[tile].performClick()
            // Taps on tiles 0, 0, 1 raise the button to "Xong (1)", "Xong (2)" and "Xong (3)" in
            // turn.
            testApp.waitUntil { search.total() == "Xong (${count + 1})" }
        }
        assertEquals(listOf("Cà phê đen 20,000 x 2", "Cà phê sữa 25,000 x 1"), search.products())

        // found again by a keyword, they show how many are chosen; 0 takes one out
        search.type("cà phê")
        search.waitFor("Tìm kiếm", listOf("Cà phê đen 20,000 x 2", "Cà phê sữa 25,000 x 1"))
        // Setting 0 on the black coffee removes its 2 units: 3 - 2 = 1. The 4 below replaces the
        // milk coffee's 1 rather than adding to it, so the total is 1 - 1 + 4 = 4.
        search.askQuantity(0, "0")
        testApp.waitUntil { search.total() == "Xong (1)" }
        search.askQuantity(1, "4")
        testApp.waitUntil { search.total() == "Xong (4)" }
        assertEquals(listOf("Cà phê đen 20,000", "Cà phê sữa 25,000 x 4"), search.products())
    }

    @Test
    fun theChosenProductsJoinTheOrderWhichIsSavedAndSent() {
        // Bàn 1 already has an order: Phở bò is in the expected lines without being chosen here,
        // and the single tapped Cà phê sữa ends with quantity 3 on one line, merged with that
        // order.
        val search = open("Bàn 1")
        search.waitFor("Cà phê", coffees)
        search.tiles()[1].performClick()
        search.type("cam")
        search.waitFor("Tìm kiếm", listOf("Nước cam 30,000"))
        search.askQuantity(0, "2")
        search.findViewById<Button>(R.id.btnDone).performClick()
        // Delivers the search's result code and intent to the table, as the framework would when
        // the search finishes.
        shadowOf(table).receiveResult(request, shadowOf(search).resultCode, shadowOf(search).resultIntent)

        val lines = listOf("Cà phê sữa" to 3.0, "Phở bò" to 2.0, "Nước cam" to 2.0)
        testApp.waitUntil { table.serverEvents?.jsonContent?.orderDetails?.map { it.name to it.quantity } == lines }
        testApp.advance(1)
        // The stored row under room 1 and key "1_A" must reach Version 2 before its content is
        // read, so an earlier copy is not compared.
        testApp.waitUntil { testApp.server.serverEvent(1, "1_A")!!["Version"].asInt >= 2 }
        // JsonContent holds the order as a JSON string, so it is parsed a second time to reach
        // OrderDetails.
        val sent = JsonParser.parseString(testApp.server.serverEvent(1, "1_A")!!["JsonContent"].asString).asJsonObject["OrderDetails"].asJsonArray
        assertEquals(lines, sent.map { it.asJsonObject["Name"].asString to it.asJsonObject["Quantity"].asDouble })
        assertEquals(lines, testApp.component.dataManager().getMapServerEvent(true)[1]!!.first { it.position == "A" }.jsonContent.orderDetails.map { it.name to it.quantity })
    }
}
