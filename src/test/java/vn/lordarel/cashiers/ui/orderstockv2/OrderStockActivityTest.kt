/*
 * Robolectric tests for the stock import list and its filters, search, sorting, detail pane and
 * create screen. Each test opens OrderStockActivity through MainActivity's drawer, then reads the
 * list fragment's RecyclerView by binding every row into a new holder. A day header becomes "date
 * count" text and a purchase row becomes its code, such as "PN000022". Helpers click through the
 * filter dialog, its sort popup and the date pickers, idling the main looper after each click so
 * the next dialog is up before it is used. Some tests swap RxJava's io scheduler to control when
 * answers arrive.
 */
package vn.lordarel.cashiers.ui.orderstockv2

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.ProductDetail
import vn.lordarel.cashiers.data.model.SearchPage
import vn.lordarel.cashiers.data.model.SupplierResult
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.edit.orderstockeditv2.OrderStockEditActivity
import vn.lordarel.cashiers.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class OrderStockActivityTest {
    @get:Rule
    val testApp = TestApp()

    /** Signs in, opens the main screen and takes its drawer's stock import entry, as a user does. */
    private fun open(user: String = "admin"): OrderStockActivity {
        // The user is a parameter so that one test can open the screen as users without the needed
        // rights.
        testApp.signIn(user)
        testApp.bindService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_order_stock, 0)
        // The intent that the drawer recorded is used to build the screen directly, as Robolectric
        // does not launch it.
        val screen = Robolectric.buildActivity(OrderStockActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The first page arrives asynchronously, and later row lookups assume it is there.
        testApp.waitUntil { screen.list().adapter!!.itemCount > 0 }
        return screen
    }

    /**
     * The list lives in the fragment held by layoutFragmentOverAll; requireView throws if that
     * fragment has no view yet.
     */
    private fun OrderStockActivity.list(): BaseRecycleView =
        supportFragmentManager.findFragmentById(R.id.layoutFragmentOverAll)!!.requireView().findViewById(R.id.recycleList)

    /** A row of the list, bound as the screen binds it. */
    private fun BaseRecycleView.row(i: Int): View =
        adapter!!.let { it.createViewHolder(this, it.getItemViewType(i)).also { holder -> it.bindViewHolder(holder, i) }.itemView }

    /** A day header with its count, or the code of a purchase, for each row. */
    private fun BaseRecycleView.rows() = (0 until adapter!!.itemCount).map { i ->
        row(i).run { text(R.id.tv_Code) ?: text(R.id.tvTimeView)?.let { "$it ${text(R.id.tvCountOrdersView)}" } ?: "…" }
    }

    /**
     * Purchase rows are told apart from day headers by the "PN" prefix, since header text starts
     * with a date.
     */
    private fun BaseRecycleView.codes() = rows().filter { it.startsWith("PN") }

    /**
     * Zero-pads each number to six digits, so 22 becomes "PN000022".
     */
    private fun codes(vararg ids: Int) = ids.map { "PN%06d".format(it) }

    /**
     * Returns null when the row has no such view. rows() relies on this: it tries tv_Code first
     * and falls back to the header views.
     */
    private fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    /**
     * Depth-first search for the first view of the given class, starting with the view itself. It
     * reaches the SearchView and the sort popup's ListView without their ids.
     */
    private fun View.find(type: Class<*>): View? = if (type.isInstance(this)) this else
        (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

    private fun dialog() = ShadowDialog.getLatestDialog()

    /**
     * Idling after each click lets the dialog or popup it opens appear before the next lookup.
     */
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick().also { testApp.idle() }

    private fun OrderStockActivity.filter(): Dialog {
        // action_filter opens the filter dialog, which is the latest dialog once the looper is
        // idle.
        findViewById<View>(R.id.action_filter)!!.performClick()
        testApp.idle()
        return dialog()
    }

    private fun Dialog.sortBy(position: Int) {
        // The sort button opens a popup window rather than a dialog. Its list item at position
        // sets the sort: 0 is import date and 1 is creation date in these tests. Apply then runs
        // the filter.
        click(R.id.btnSortDate)
        (shadowOf(testApp.app).latestPopupWindow.contentView.find(ListView::class.java) as ListView).performItemClick(null, position, 0)
        click(R.id.btn_Apply)
    }

    private fun Dialog.pickDates(from: Int, to: Int) {
        click(R.id.btnDate)
        // Two pickers open in turn, first for the start and then for the end. Each is set to the
        // given day in month 11 of 2026 and confirmed; DatePickerDialog counts months from 0, so
        // month 11 is December, which matches the "12/2026" dates.
        for (day in listOf(from, to)) {
            (dialog() as DatePickerDialog).apply { updateDate(2026, 11, day) }.getButton(BUTTON_POSITIVE).performClick()
            testApp.idle()
        }
    }

    @Test
    fun drawerOpensTheImportsGroupedByImportDay() {
        // The list opens sorted by import day, newest first, with a header before each day that
        // gives how many codes it holds.
        val list = open().list()
        assertEquals(
            listOf("15/12/2026 1 mã nhập hàng", "PN000022", "14/12/2026 1 mã nhập hàng", "PN000021", "13/12/2026 2 mã nhập hàng", "PN000020"),
            list.rows().take(6)
        )
        // The first page holds 20 imports, not counting headers.
        assertEquals(20, list.codes().size)
        // Row 3 is PN000021; its status, supplier, import date and total are read from the bound
        // row.
        assertEquals(listOf("Đang xử lý", "Trà Thái Nguyên", "14/12/2026 12:00", "150,000"),
            listOf(R.id.tv_Status, R.id.tv_Supplier, R.id.tv_ImportDate, R.id.tv_Total).map { list.row(3).text(it) })
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        val list = open().list()
        // Scrolling to the last row loads the next page, which brings the count to 22 and ends
        // with the oldest day, 01/12/2026, holding PN000002 and PN000001.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        testApp.waitUntil { list.codes().size == 22 }
        assertEquals(listOf("01/12/2026 2 mã nhập hàng", "PN000002", "PN000001"), list.rows().takeLast(3))
    }

    @Test
    fun pullToRefreshShowsAnImportSavedElsewhere() {
        val screen = open()
        // The import is saved through the data manager rather than the screen, so only a refresh
        // can show it; blockingFirst waits for the save.
        testApp.component.dataManager().saveOrderStock(OrderStockResult(partnerId = 104), listOf(ProductDetail(Product(id = 2), 6.0, 1.0))).blockingFirst()
        // SwipeRefreshLayout offers no public way to fire its listener, so the next line reads the
        // private mListener by reflection and calls it as a pull would.
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)!!
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The new PN000023 must appear right under the first header, and the spinner must have
        // stopped.
        testApp.waitUntil { screen.list().rows().getOrNull(1) == "PN000023" && !swipe.isRefreshing }
    }

    @Test
    fun leavingWhileAPageIsAskedForDropsItsAnswer() {
        val screen = open()
        val io = TestScheduler()
        // A TestScheduler holds every io task until triggerActions, so the refresh request starts
        // but its answer waits.
        RxJavaPlugins.setIoSchedulerHandler { io }
        val errors = mutableListOf<Throwable>()
        // Errors that RxJava cannot deliver to a subscriber are collected here instead of being
        // thrown.
        RxJavaPlugins.setErrorHandler { errors += it }
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)!!
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val list = screen.supportFragmentManager.findFragmentById(R.id.layoutFragmentOverAll)!!
        // commitNow removes the list fragment at once, while the request is still pending.
        screen.supportFragmentManager.beginTransaction().remove(list).commitNow()
        // Releasing the answer after the removal must raise no undeliverable error.
        io.triggerActions()
        testApp.idle()
        assertEquals(listOf<Throwable>(), errors)
    }

    @Test
    fun searchFindsImportsByCode() {
        val screen = open()
        // The search action expands a SearchView found in the decor view; setQuery with false
        // types the text without submitting it.
        screen.findViewById<View>(R.id.action_search)!!.performClick()
        testApp.idle()
        (screen.window.decorView.find(SearchView::class.java) as SearchView).setQuery("0002", false)
        testApp.advance(1)
        // "0002" appears in codes 22, 21, 20 and 2 only, and they keep the list's order.
        testApp.waitUntil { screen.list().codes() == codes(22, 21, 20, 2) }
    }

    @Test
    fun sortByCreationDateThenBackByImportDate() {
        val screen = open()
        screen.filter().sortBy(1)
        // Sorted by creation date the list has no day headers and starts 21, 22, 20, so PN000021
        // was created after PN000022 although it was imported earlier.
        testApp.waitUntil { screen.list().rows().take(3) == codes(21, 22, 20) }
        screen.filter().sortBy(0)
        // Sorting by import date again brings the day headers back.
        testApp.waitUntil { screen.list().rows().take(2) == listOf("15/12/2026 1 mã nhập hàng", "PN000022") }
    }

    /** Scrolls to the end: the next page gives the rest, every import once, newest created first. */
    private fun BaseRecycleView.scrollToTheRestInCreationOrder() {
        scrollToPosition(adapter!!.itemCount - 1)
        testApp.waitUntil { codes().size >= 22 }
        // The expected order is 21, 22, 20, 19, 18, 16, 17, then 15 down to 1. Every code appears
        // exactly once, with none repeated or lost across the page border.
        assertEquals(codes(21, 22, 20, 19, 18, 16, 17, *(15 downTo 1).toList().toIntArray()), codes())
    }

    @Test
    fun aSearchKeepsTheSortAndItsNextPageKeepsTheSearch() {
        val screen = open()
        screen.filter().apply {
            // The status picker opens its own dialog over the filter. Only cbx_OnProcess is
            // ticked, and its Apply returns to the filter, which then sorts by creation date.
            click(R.id.btn_ChooseState)
            dialog().findViewById<CheckBox>(R.id.cbx_OnProcess).isChecked = true
            dialog().click(R.id.btn_Apply)
        }.sortBy(1)
        // Status and sort together leave 21, 17, 14, 10, 7 and 3, with no headers.
        testApp.waitUntil { screen.list().rows() == codes(21, 17, 14, 10, 7, 3) }
        screen.findViewById<View>(R.id.action_search)!!.performClick()
        testApp.idle()
        (screen.window.decorView.find(SearchView::class.java) as SearchView).setQuery("PN0000", false)
        testApp.advance(1)
        // "PN0000" matches every code, and the result starts with PN000022, which the status
        // filter had excluded. So the search drops the status filter but keeps the creation-date
        // sort.
        testApp.waitUntil { screen.list().rows().take(3) == codes(21, 22, 20) }
        // Paging after the search must continue the same sorted search.
        screen.list().scrollToTheRestInCreationOrder()
    }

    @Test
    fun sortByCreationDateAfterAShortListPagesOn() {
        val screen = open()
        // Days 5 to 9 give the eight imports 14 down to 7.
        screen.filter().apply { pickDates(5, 9) }.click(R.id.btn_Apply)
        testApp.waitUntil { screen.list().codes() == codes(14, 13, 12, 11, 10, 9, 8, 7) }
        // btnRemoveToDate clears the date range before the switch to creation order, so the whole
        // list must page through again.
        screen.filter().apply { click(R.id.btnRemoveToDate) }.sortBy(1)
        testApp.waitUntil { screen.list().rows().take(3) == codes(21, 22, 20) }
        screen.list().scrollToTheRestInCreationOrder()
    }

    @Test
    fun filterByImportDaysRefusingAStartAfterTheEnd() {
        val screen = open()
        val filter = screen.filter()
        filter.pickDates(10, 5)
        // A start after the end is refused with a toast at Apply. Picking 5 to 9 then shows the
        // range on the button, with a line break before the end date.
        filter.click(R.id.btn_Apply)
        assertEquals("Thời gian bắt đầu không được sau thời gian kết thúc", ShadowToast.getTextOfLatestToast())
        filter.pickDates(5, 9)
        assertEquals("05/12/2026 \n- 09/12/2026", filter.findViewById<TextView>(R.id.btnDate).text)
        filter.click(R.id.btn_Apply)
        testApp.waitUntil { screen.list().codes() == codes(14, 13, 12, 11, 10, 9, 8, 7) }
    }

    @Test
    fun filterByStatus() {
        val screen = open()
        val filter = screen.filter()
        filter.click(R.id.btn_ChooseState)
        // Setting isChecked ticks the boxes directly, without a click.
        listOf(R.id.cbx_OnProcess, R.id.cbx_Cancel).forEach { dialog().findViewById<CheckBox>(it).isChecked = true }
        dialog().click(R.id.btn_Apply)
        // The button lists the chosen statuses joined by ", ".
        assertEquals("Đang xử lý, Loại bỏ", filter.findViewById<TextView>(R.id.btn_ChooseState).text)
        filter.click(R.id.btn_Apply)
        testApp.waitUntil { screen.list().codes() == codes(21, 19, 17, 14, 12, 10, 7, 5, 3) }
    }

    @Test
    fun filterBySupplierPickedFromAPagedSearchableList() {
        // Suppliers 201 to 245 are added, 45 in all, so the supplier list takes more than two
        // pages of 20.
        for (id in 201..245) testApp.server.addPartner(JsonObject().apply {
            addProperty("Id", id); addProperty("Type", 2); addProperty("Code", "NCC$id"); addProperty("Name", "Nhà cung cấp thử $id")
        })
        val screen = open()
        val filter = screen.filter()
        filter.click(R.id.btn_ChooseSupplier)
        val suppliers = dialog().findViewById<BaseRecycleView>(R.id.recycleList)
        fun rows() = (suppliers.adapter as BaseRecycleAdapter).list
        // The supplier dialog loads 20 rows at a time, and scrolling to row 19 asks for the next
        // page.
        testApp.waitUntil { rows().size == 20 }
        suppliers.scrollToPosition(19)
        // Only SupplierResult items are counted while loading; once settled, the list must hold
        // exactly 40 items and nothing else.
        testApp.waitUntil { rows().count { it is SupplierResult } == 40 }
        // A search after that scroll pages from its own first page.
        val search = dialog().findViewById<EditText>(R.id.edtSearch).apply { requestFocus() }
        search.setText("thử")
        // The search "thử" must start again from supplier 201 rather than continue from the
        // earlier scroll.
        testApp.waitUntil { (rows()[0] as SupplierResult).ID == 201 }
        // Scrolled up and down again while the server holds the next page back: it is asked for once.
        synchronized(testApp.server) {
            for (position in listOf(0, 19, 20)) suppliers.scrollToPosition(position).also { testApp.idle() }
        }
        testApp.waitUntil { rows().count { it is SupplierResult } == 40 }
        assertEquals(40, rows().size)
        search.setText("sữa")
        // Only one supplier matches "sữa". Tapping it fills the filter's supplier field, and
        // applying the filter leaves only PN000001.
        testApp.waitUntil { suppliers.adapter!!.itemCount == 1 }
        suppliers.row(0).performClick()
        assertEquals("Công ty Sữa Hà Nội", filter.findViewById<TextView>(R.id.tvSupplier).text)
        filter.click(R.id.btn_Apply)
        testApp.waitUntil { screen.list().codes() == codes(1) }
    }

    @Test
    fun filterByDocumentAndProductCode() {
        val screen = open()
        val filter = screen.filter()
        filter.findViewById<EditText>(R.id.edt_OrderStockCode).setText("0001")
        filter.findViewById<EditText>(R.id.edt_ProductCode).setText("CF01")
        filter.click(R.id.btn_Apply)
        // Document code "0001" together with product code "CF01" matches only PN000011 and
        // PN000001.
        testApp.waitUntil { screen.list().codes() == codes(11, 1) }
    }

    @Test
    fun tappingAnImportShowsItsLinesAndBackClosesThem() {
        val screen = open()
        // Position 1 is the first purchase row, under the first day header; tapping it opens the
        // detail fragment.
        screen.list().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        testApp.idle()
        val detail = screen.supportFragmentManager.findFragmentById(R.id.layoutFragmentDetail)!!.requireView()
        val lines = detail.findViewById<BaseRecycleView>(R.id.recycleList)
        // The detail's two lines load asynchronously.
        testApp.waitUntil { lines.adapter!!.itemCount == 2 }
        assertEquals("PN000022\nNhà cung cấp: Nước ngọt Chương Dương\nNgày nhập: 15/12/2026 13:00\nĐã trả: 495,000", detail.text(R.id.tvOrderStockInfo))
        assertEquals(listOf("Sinh tố bơ", "15", "25,000", "Nước suối"), listOf(R.id.tvProductName, R.id.edt_Quantity, R.id.btnPrice).map { lines.row(0).text(it) } + lines.row(1).text(R.id.tvProductName))
        // Lines in the detail pane hide the increase button.
        assertEquals(View.GONE, lines.row(0).findViewById<View>(R.id.btnIncrease).visibility)
        // Back closes the detail fragment, not the screen.
        screen.onBackPressed()
        testApp.idle()
        assertNull(screen.supportFragmentManager.findFragmentById(R.id.layoutFragmentDetail))
    }

    @Test
    fun createAnImportWithItsSupplierAndLines() {
        val screen = open()
        screen.findViewById<View>(R.id.addNewView)!!.performClick()
        val edit = Robolectric.buildActivity(OrderStockEditActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // Each picker is an AlertDialog list: the item at position is chosen and confirmed, then
        // the looper idles so the edit screen can update.
        fun choose(button: Int, position: Int) {
            edit.findViewById<View>(button)!!.performClick()
            testApp.waitUntil { dialog() is AlertDialog && dialog().isShowing }
            (dialog() as AlertDialog).apply { listView.performItemClick(null, position, 0) }.getButton(BUTTON_POSITIVE).performClick()
            testApp.idle()
        }
        // Supplier at position 13, then products at positions 0 and 2, which gives two lines.
        choose(R.id.btnSupplier, 13)
        choose(R.id.btnAddProduct, 0)
        choose(R.id.btnAddProduct, 2)
        val lines = edit.findViewById<BaseRecycleView>(R.id.recycleList)!!
        fun line(i: Int) = lines.findViewHolderForAdapterPosition(i)!!.itemView
        // On the first line, starting from 1, two increases and one decrease leave 2. The price
        // button then opens a text dialog, where 12000 is entered.
        listOf(R.id.btnIncrease, R.id.btnIncrease, R.id.btnDecrease, R.id.btnPrice).forEach { line(0).findViewById<View>(it).performClick() }
        (dialog() as AlertDialog).apply { findViewById<EditText>(android.R.id.edit)!!.setText("12000") }.getButton(BUTTON_POSITIVE).performClick()
        // Deleting the second line leaves one line to save.
        line(1).findViewById<View>(R.id.btnDelete).performClick()
        testApp.idle()
        assertEquals(listOf("Nước suối Lavie", "2", "12,000"), listOf(edit.findViewById<TextView>(R.id.btnSupplier)!!.text.toString(), line(0).text(R.id.edt_Quantity), line(0).text(R.id.btnPrice)))

        edit.findViewById<View>(R.id.btnSave)!!.performClick()
        // Saving finishes the edit screen, and the list then shows the new PN000023 under the
        // first header.
        testApp.waitUntil { edit.isFinishing }
        assertEquals("Thêm mới thành công", ShadowToast.getTextOfLatestToast())
        testApp.waitUntil { screen.list().rows().getOrNull(1) == "PN000023" }
        val data = testApp.component.dataManager()
        // The saved import is read back through a filter on its code. single fails unless exactly
        // one import, and then exactly one line, come back.
        val saved = data.getListOrderStock(SearchPage(0, 0, "Code+eq+'PN000023'", 1, null), null, null).blockingFirst().results.single()
        val line = data.getOrderStockDetail(saved.id).blockingFirst().results.single()
        // The total of 24000 is quantity 2 times price 12000.
        assertEquals(listOf("Nước suối Lavie", "24000.0", "Cà phê đen", "2.0", "12000.0"),
            listOf(saved.partner.name, "${saved.total}", line.product.name, "${line.quantity}", "${line.price}"))
    }

    @Test
    fun addingNeedsTheReadAndTheCreateRight() {
        // Each user lacks a different right, gets its own toast message, and starts no activity.
        for ((user, message) in listOf("bep" to "Bạn không có quyền xem hàng hóa", "thungan" to "Bạn không có quyền sử dụng chức năng này")) {
            val screen = open(user)
            screen.findViewById<View>(R.id.addNewView)!!.performClick()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(screen).nextStartedActivity)
        }
    }
}
