package vn.lordarel.cashiers.ui.orderstockv2

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.edit.orderstockeditv2.OrderStockEditActivity
import vn.lordarel.cashiers.ui.main.MainActivity
import vn.lordarel.cashiers.ui.orderstockv2.fragment.overall.OrderStockListFragment

@RunWith(RobolectricTestRunner::class)
class OrderStockActivityTest {
    @get:Rule
    val testApp = TestApp()

    /** Signs in, opens the main screen and takes its drawer's stock import entry, as a user does. */
    private fun open(user: String = "admin"): OrderStockActivity {
        testApp.signIn(user)
        testApp.bindService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_order_stock, 0)
        val screen = Robolectric.buildActivity(OrderStockActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        testApp.waitUntil { screen.list().adapter!!.itemCount > 0 }
        return screen
    }

    private fun OrderStockActivity.list(): BaseRecycleView =
        (supportFragmentManager.findFragmentById(R.id.layoutFragmentOverAll) as OrderStockListFragment).requireView().findViewById(R.id.recycleList)

    /** A row of the list, bound as the screen binds it. */
    private fun BaseRecycleView.row(i: Int): View =
        adapter!!.let { adapter -> adapter.createViewHolder(this, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView }

    /** What each row shows: a day header with its count, or the code of a purchase. */
    private fun BaseRecycleView.rows(): List<String> = (0 until adapter!!.itemCount).map { i ->
        val row = row(i)
        row.text(R.id.tv_Code) ?: row.text(R.id.tvTimeView)?.let { "$it ${row.text(R.id.tvCountOrdersView)}" } ?: "…"
    }

    private fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    private fun BaseRecycleView.codes() = rows().filter { it.startsWith("PN") }

    @Test
    fun drawerOpensTheImportsGroupedByImportDay() {
        val screen = open()
        assertEquals(
            listOf("15/12/2026 1 mã nhập hàng", "PN000022", "14/12/2026 1 mã nhập hàng", "PN000021", "13/12/2026 2 mã nhập hàng", "PN000020", "PN000019"),
            screen.list().rows().take(7)
        )
        assertEquals(20, screen.list().codes().size)
        val row = screen.list().findViewHolderForAdapterPosition(3)!!.itemView
        assertEquals(listOf("Đang xử lý", "Trà Thái Nguyên", "14/12/2026 12:00", "150,000"),
            listOf(R.id.tv_Status, R.id.tv_Supplier, R.id.tv_ImportDate, R.id.tv_Total).map { row.text(it) })
    }

    private fun View.find(type: Class<*>): View? = if (type.isInstance(this)) this else
        (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

    private fun dialog() = ShadowDialog.getLatestDialog()

    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick().also { testApp.idle() }

    /** Opens the filter dialog from the action bar. */
    private fun OrderStockActivity.filter(): Dialog {
        findViewById<View>(R.id.action_filter)!!.performClick()
        testApp.idle()
        return dialog()
    }

    private fun Dialog.applyFilter(screen: OrderStockActivity) {
        click(R.id.btn_Apply)
        testApp.waitUntil { screen.list().adapter!!.itemCount > 0 }
    }

    /** Picks from the sort menu shown over the filter dialog. */
    private fun Dialog.sortBy(position: Int) {
        click(R.id.btnSortDate)
        val menu = shadowOf(testApp.app).latestPopupWindow.contentView.find(ListView::class.java) as ListView
        menu.performItemClick(null, position, 0)
        testApp.idle()
    }

    private fun Dialog.pickDates(from: Int, to: Int) {
        click(R.id.btnDate)
        for (day in listOf(from, to)) {
            (dialog() as DatePickerDialog).apply { updateDate(2026, 11, day) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            testApp.idle()
        }
    }

    private fun BaseRecycleView.scrollToEnd() {
        scrollToPosition(adapter!!.itemCount - 1)
        testApp.idle()
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        val list = open().list()
        list.scrollToEnd()
        testApp.waitUntil { list.codes().size == 22 }
        assertEquals(listOf("01/12/2026 2 mã nhập hàng", "PN000002", "PN000001"), list.rows().takeLast(3))
    }

    @Test
    fun pullToRefreshShowsAnImportSavedElsewhere() {
        val screen = open()
        testApp.component.dataManager().saveOrderStock(
            OrderStockResult(partnerId = 104), listOf(ProductDetail(Product(id = 2), 6.0, 14000.0))
        ).blockingFirst()
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)!!
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        testApp.waitUntil { screen.list().rows().getOrNull(1) == "PN000023" }
        assertEquals(false, swipe.isRefreshing)
    }

    @Test
    fun searchFindsImportsByCode() {
        val screen = open()
        screen.findViewById<View>(R.id.action_search)!!.performClick()
        testApp.idle()
        (screen.window.decorView.find(SearchView::class.java) as SearchView).setQuery("0002", false)
        testApp.advance(1)
        testApp.waitUntil { screen.list().codes() == listOf("PN000022", "PN000021", "PN000020", "PN000002") }
    }

    @Test
    fun sortByCreationDateThenBackByImportDate() {
        val screen = open()
        screen.filter().apply {
            sortBy(1)
            assertEquals("Ngày tạo", findViewById<TextView>(R.id.btnSortDate).text)
            applyFilter(screen)
        }
        assertEquals(listOf("PN000021", "PN000022", "PN000020"), screen.list().rows().take(3))

        screen.filter().apply {
            sortBy(0)
            applyFilter(screen)
        }
        assertEquals(listOf("15/12/2026 1 mã nhập hàng", "PN000022"), screen.list().rows().take(2))
    }

    @Test
    fun filterByImportDaysAndRefuseAStartAfterTheEnd() {
        val screen = open()
        val filterDialog = screen.filter()
        filterDialog.pickDates(10, 5)
        filterDialog.click(R.id.btn_Apply)
        assertEquals("Thời gian bắt đầu không được sau thời gian kết thúc", ShadowToast.getTextOfLatestToast())
        assertEquals(20, screen.list().codes().size)

        filterDialog.pickDates(5, 9)
        assertEquals("05/12/2026 \n- 09/12/2026", filterDialog.findViewById<Button>(R.id.btnDate).text)
        filterDialog.applyFilter(screen)
        testApp.waitUntil { screen.list().codes() == (14 downTo 7).map { "PN%06d".format(it) } }
    }

    @Test
    fun filterByStatus() {
        val screen = open()
        val filterDialog = screen.filter()
        filterDialog.click(R.id.btn_ChooseState)
        listOf(R.id.cbx_OnProcess, R.id.cbx_Cancel).forEach { dialog().findViewById<CheckBox>(it).isChecked = true }
        dialog().click(R.id.btn_Apply)
        assertEquals("Đang xử lý, Loại bỏ", filterDialog.findViewById<Button>(R.id.btn_ChooseState).text)
        filterDialog.findViewById<View>(R.id.btn_Apply).performClick()
        testApp.waitUntil { screen.list().codes() == listOf(21, 19, 17, 14, 12, 10, 7, 5, 3).map { "PN%06d".format(it) } }
    }

    @Test
    fun filterBySupplierPickedFromAPagedSearchableList() {
        val screen = open()
        val filterDialog = screen.filter()
        filterDialog.click(R.id.btn_ChooseSupplier)
        val suppliers = dialog().findViewById<BaseRecycleView>(R.id.recycleList)
        testApp.waitUntil { suppliers.adapter!!.itemCount == 20 }
        suppliers.scrollToEnd()
        testApp.waitUntil { suppliers.adapter!!.itemCount == 22 }
        dialog().findViewById<EditText>(R.id.edtSearch).apply { requestFocus() }.setText("sữa")
        testApp.waitUntil { suppliers.adapter!!.itemCount == 1 }
        suppliers.row(0).performClick()
        testApp.idle()
        assertEquals("Công ty Sữa Hà Nội", filterDialog.findViewById<TextView>(R.id.tvSupplier).text)
        filterDialog.findViewById<View>(R.id.btn_Apply).performClick()
        testApp.waitUntil { screen.list().codes() == listOf("PN000001") }
    }

    @Test
    fun filterByDocumentAndProductCode() {
        val screen = open()
        screen.filter().apply {
            findViewById<EditText>(R.id.edt_OrderStockCode).setText("0001")
            findViewById<EditText>(R.id.edt_ProductCode).setText("CF01")
            click(R.id.btn_Apply)
        }
        testApp.waitUntil { screen.list().codes() == listOf("PN000011", "PN000001") }
    }

    @Test
    fun tappingAnImportShowsItsLinesAndBackCloses() {
        val screen = open()
        screen.list().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        testApp.idle()
        val detail = screen.supportFragmentManager.findFragmentById(R.id.layoutFragmentDetail)!!.requireView()
        val lines = detail.findViewById<BaseRecycleView>(R.id.recycleList)
        testApp.waitUntil { lines.adapter!!.itemCount == 2 }
        assertTrue(detail.text(R.id.tvOrderStockInfo)!!.startsWith("PN000022\nNhà cung cấp: Nước ngọt Chương Dương"))
        val row = lines.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("Sinh tố bơ", "15", "25,000"), listOf(R.id.tvProductName, R.id.edt_Quantity, R.id.btnPrice).map { row.text(it) })
        assertEquals(View.GONE, row.findViewById<View>(R.id.btnIncrease).visibility)
        screen.onBackPressed()
        testApp.idle()
        assertNull(screen.supportFragmentManager.findFragmentById(R.id.layoutFragmentDetail))
    }

    @Test
    fun createAnImportWithItsSupplierAndLines() {
        val screen = open()
        screen.findViewById<View>(R.id.addNewView)!!.performClick()
        val edit = Robolectric.buildActivity(OrderStockEditActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        edit.findViewById<View>(R.id.btnSupplier)!!.performClick()
        dialog().findViewById<EditText>(R.id.edtSearch).setText("lavie")
        val suppliers = dialog().findViewById<BaseRecycleView>(R.id.recycleList)
        testApp.waitUntil { suppliers.adapter!!.itemCount == 1 }
        suppliers.row(0).performClick()
        for (product in listOf(0, 2)) {
            edit.findViewById<View>(R.id.btnAddProduct)!!.performClick()
            (dialog() as AlertDialog).apply { listView.performItemClick(null, product, 0) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            testApp.idle()
        }
        val lines = edit.findViewById<BaseRecycleView>(R.id.recycleList)!!
        fun line(position: Int) = lines.findViewHolderForAdapterPosition(position)!!.itemView
        listOf(R.id.btnIncrease, R.id.btnIncrease, R.id.btnDecrease, R.id.btnPrice).forEach { line(0).findViewById<View>(it).performClick() }
        (dialog() as AlertDialog).apply { findViewById<EditText>(android.R.id.edit)!!.setText("12000") }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        line(1).findViewById<View>(R.id.btnDelete).performClick()
        testApp.idle()
        assertEquals(listOf("Nước suối Lavie", "Tổng cộng: 24,000"), listOf(R.id.btnSupplier, R.id.tvTotal).map { edit.window.decorView.text(it) })
        assertEquals("2", line(0).text(R.id.edt_Quantity))

        edit.findViewById<View>(R.id.btnSave)!!.performClick()
        testApp.waitUntil { edit.isFinishing }
        assertEquals("Thêm mới thành công", ShadowToast.getTextOfLatestToast())
        testApp.waitUntil { screen.list().rows().getOrNull(1) == "PN000023" }
        val data = testApp.component.dataManager()
        val saved = data.getListOrderStock(SearchPage(0, 0, "Code+eq+'PN000023'", 1, null), null, null).blockingFirst().results.single()
        assertEquals(listOf(104.0, 24000.0), listOf(saved.partnerId.toDouble(), saved.total))
        val savedLine = data.getOrderStockDetail(saved.id).blockingFirst().results.single()
        assertEquals(listOf("Cà phê đen", "2.0", "12000.0"), listOf(savedLine.product.name, "${savedLine.quantity}", "${savedLine.price}"))
    }

    @Test
    fun addingNeedsTheReadAndTheCreateRight() {
        for ((user, message) in listOf("bep" to "Bạn không có quyền xem hàng hóa", "thungan" to "Bạn không có quyền sử dụng chức năng này")) {
            val screen = open(user)
            screen.findViewById<View>(R.id.addNewView)!!.performClick()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(screen).nextStartedActivity)
        }
    }
}
