/*
 * Takes an order through payment the way a user does: sign in, tap the room on MainActivity, open
 * the table's RestaurantV2Activity, pick pay from its menu and build PayActivity from the intent
 * that recorded. The controller stays in payScreen so a test can recreate the screen, and main
 * stays so the invoices can later be opened from its drawer. Helpers read and type into views by
 * id, answer single-choice dialogs by label, and payAndWait ends a payment by waiting for the
 * screen to finish and taking the only stored invoice. The tests check totals on screen, refusals,
 * what is stored, printed and sent to the server, and that the table is freed.
 */
package vn.lordarel.cashiers.ui.pay

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.item_additional_service.view.etName
import kotlinx.android.synthetic.main.item_additional_service.view.etValue
import kotlinx.android.synthetic.main.item_additional_service.view.imgRemove
import kotlinx.android.synthetic.main.item_additional_service.view.radioPercent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.ui.invoice.InvoiceActivity
import vn.lordarel.cashiers.ui.main.MainActivity
import vn.lordarel.cashiers.ui.restaurantV2.RestaurantV2Activity

@RunWith(RobolectricTestRunner::class)
class PayActivityTest {
    @get:Rule
    val testApp = TestApp()

    /**
     * Set by pay(); being lateinit, reading it before pay() throws.
     */
    private lateinit var main: MainActivity
    private lateinit var payScreen: ActivityController<PayActivity>

    /** Signs in, taps the table in the rooms, then the order's payment, as a user does. */
    private fun pay(roomName: String = "Bàn 1"): PayActivity {
        testApp.signIn()
        testApp.bindService()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rooms = main.findViewById<ListView>(R.id.listRoomView)!!
        testApp.waitUntil { rooms.adapter != null }
        // Rooms are matched by adapter item equality with the name; first throws if no room has
        // that name.
        val index = (0 until rooms.adapter.count).first { rooms.adapter.getItem(it) == roomName }
        rooms.performItemClick(null, index, index.toLong())
        val table = Robolectric.buildActivity(RestaurantV2Activity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The pay menu is clicked only once the table's order has loaded into serverEvents.
        testApp.waitUntil { table.serverEvents != null }
        shadowOf(table).clickMenuItem(R.id.action_pay)
        // setup takes the screen through create, start and resume; the controller, not the
        // activity, is kept so recreate can be used.
        payScreen = Robolectric.buildActivity(PayActivity::class.java, shadowOf(table).nextStartedActivity).setup()
        return shown()
    }

    private fun shown(): PayActivity {
        // After recreate the controller hands back the new activity, so callers take the screen
        // again from here instead of keeping the old one.
        val pay = payScreen.get()
        testApp.waitUntil { pay.findViewById<View>(R.id.tvTotalPay) != null && pay.findViewById<View>(R.id.tvRealPrice) != null }
        return pay
    }

    private fun PayActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun PayActivity.tap(id: Int) {
        findViewById<View>(id)!!.performClick()
        testApp.idle()
    }

    private fun PayActivity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    /** Chooses the item of the single-choice dialog now shown. */
    private fun choose(item: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        // The position comes from the item's label, and the positive button then confirms it.
        dialog.listView.performItemClick(null, items.indexOf(item), 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        testApp.idle()
    }

    private fun PayActivity.chooseAccount(name: String) {
        tap(R.id.tvAccount)
        choose(name)
    }

    private fun toast(): String = ShadowToast.getTextOfLatestToast().toString()

    /** Pays and waits for the screen to close; the branch's one invoice. */
    private fun PayActivity.payAndWait() = run {
        tap(R.id.btnPay)
        // The screen finishing is taken as the sign that the payment went through.
        testApp.waitUntil { isFinishing }
        // single throws unless exactly one invoice was stored.
        testApp.component.dataManager().invoices.blockingFirst().single()
    }

    @Test
    fun theOrderOpensForPaymentAndStaysWhenTheScreenTurns() {
        val pay = pay()
        assertEquals("Thanh toán Bàn 1 [A]", pay.supportActionBar!!.title)
        // The table's lines come to 160,000: 2 × 25,000 plus 2 × 55,000. With no fees the total
        // equals it, and the cash received starts at the same amount.
        assertEquals("Tiền hàng: 160,000", pay.text(R.id.tvRealPrice))
        assertEquals("Tổng cộng: 160,000", pay.text(R.id.tvTotalPay))
        assertEquals("160,000", pay.text(R.id.edtAmountReceived))
        pay.tap(R.id.tvAdditionalServices)
        // Recreating with the fees panel open must keep the total and show shipping as 0.
        payScreen.recreate()
        assertEquals("Tổng cộng: 160,000", shown().text(R.id.tvTotalPay))
        assertEquals("0", shown().text(R.id.edtShippingCost))
    }

    @Test
    fun shippingAndSurchargesAreAddedEditedAndRemovedWithTheirTotals() {
        val pay = pay()
        pay.tap(R.id.tvAdditionalServices)
        // 20,000 shipping, then two empty surcharge rows.
        pay.type(R.id.edtShippingCost, "20000")
        pay.tap(R.id.tvAddServices)
        pay.tap(R.id.tvAddServices)
        val rows = pay.findViewById<RecyclerView>(R.id.recyclerAddServices)!!
        testApp.waitUntil { rows.childCount == 2 }
        // Focus is taken before typing, as a tap would give it; the second row's 5,000 is the only
        // value, so surcharges total 5,000.
        rows.getChildAt(1).etValue.run { requestFocus(); setText("5000") }
        assertEquals("5,000", pay.text(R.id.tvTotalServices))
        // Removing that row leaves one, which is then named and switched to a percentage.
        rows.getChildAt(1).imgRemove.performClick()
        testApp.waitUntil { rows.childCount == 1 }
        rows.getChildAt(0).run {
            etName.setText("Phí phục vụ")
            etValue.run { requestFocus(); setText("10") }
            radioPercent.performClick()
        }
        // 10% of the lines and the shipping
        assertEquals("18,000", pay.text(R.id.tvTotalServices))
        // (160,000 + 20,000) × 10% = 18,000 in surcharges; with the 20,000 shipping the fees come
        // to 38,000.
        assertEquals("38,000", pay.text(R.id.tvTotalFee))
        // After advance(1) the named surcharge is stored as the last one used.
        testApp.advance(1)
        assertEquals("Phí phục vụ", testApp.component.dataManager().lastAdditionalService!!.name)

        pay.onBackPressed()
        testApp.idle()
        // Going back closes the panel; its summary and the total take the fees: 160,000 + 38,000 =
        // 198,000.
        assertEquals("Phí giao hàng, phụ thu: 38,000", pay.text(R.id.tvAdditionalServices))
        assertEquals("Tổng cộng: 198,000", pay.text(R.id.tvTotalPay))
    }

    @Test
    fun aVoucherLowersTheTotalUntilTakenOff() {
        val pay = pay()
        pay.tap(R.id.tvVoucher)
        testApp.waitUntil { ShadowDialog.getLatestDialog() != null }
        choose("KM10")
        assertEquals("Voucher (1)", pay.text(R.id.tvVoucher))
        // KM10 takes 16,000, ten percent of 160,000, leaving 144,000.
        assertEquals("Tổng cộng: 144,000", pay.text(R.id.tvTotalPay))
        val vouchers = pay.findViewById<RecyclerView>(R.id.recyclerVoucher)!!
        testApp.waitUntil { vouchers.childCount == 1 }
        assertEquals("16,000", vouchers.getChildAt(0).findViewById<TextView>(R.id.tvVoucherPrice).text.toString())

        // Tapping the voucher's choose icon takes it off, and the total returns to 160,000.
        vouchers.getChildAt(0).findViewById<View>(R.id.imageChoose).performClick()
        testApp.idle()
        assertEquals("Voucher (0)", pay.text(R.id.tvVoucher))
        assertEquals("Tổng cộng: 160,000", pay.text(R.id.tvTotalPay))
    }

    @Test
    fun aQuickAmountIsTheCashReceived() {
        val pay = pay()
        val amounts = pay.findViewById<RecyclerView>(R.id.recyclerValueSuggestion)!!
        testApp.waitUntil { amounts.childCount == 3 }
        // Three suggestions: the exact total and two round amounts above it.
        assertEquals(listOf("160K", "200K", "500K"), (0 until amounts.childCount).map { (amounts.getChildAt(it) as TextView).text.toString() })
        amounts.getChildAt(1).performClick()
        assertEquals("200,000", pay.text(R.id.edtAmountReceived))
        // 200,000 − 160,000 = 40,000 change.
        assertEquals("Tiền thừa: 40,000", pay.text(R.id.tvExcessCash))
    }

    @Test
    fun payingInCashKeepsTheInvoicePrintsTheReceiptAndFreesTheTable() {
        val pay = pay()
        pay.type(R.id.edtAmountReceived, "200000")
        val invoice = pay.payAndWait()
        // Total and payment are both 160,000, paid through account id 0.
        assertEquals(listOf(160000.0, 160000.0, 0), listOf(invoice.total, invoice.totalPayment, invoice.moreAttributesLocal.paymentMethods!!.single().accountId))
        val app = testApp.app
        // The job printing now plus every job left in the queue; generateSequence stops at the
        // first null dequeue, which also empties the queue.
        val printed = listOfNotNull(app.currentHtmlPrinter) + generateSequence { app.queuePrint.dequeue() }.map { it.html }
        // Exactly one receipt carries the header, the invoice code and the 40,000 change from the
        // 200,000 received.
        assertEquals(1, printed.count { it.contains("HÓA ĐƠN THANH TOÁN") && it.contains(invoice.code) && it.contains("40,000") })
        // The table's order is gone from both the server and the local map, which frees the table.
        assertNull(testApp.server.serverEvent(1, "1_A"))
        assertFalse(testApp.component.dataManager().getMapServerEvent(true)[1].orEmpty().any { it.rowKey == "1_A" })
        assertEquals(MainActivity::class.java.name, shadowOf(pay).nextStartedActivity.component!!.className)
        // A message with the amount paid has to reach the server.
        testApp.waitUntil { testApp.server.messages(1).any { it["Content"].asString == "Đã thanh toán 160,000" } }
    }

    @Test
    fun shortCashWithoutACustomerIsRefused() {
        val pay = pay()
        // 100,000 is short of 160,000 and no customer was set, so the pay tap is refused and the
        // screen stays open.
        pay.type(R.id.edtAmountReceived, "100000")
        pay.tap(R.id.btnPay)
        assertEquals(pay.getString(R.string.thong_bao_nhap_dung_so_tien), toast())
        assertFalse(pay.isFinishing)
    }

    @Test
    fun bankQrIsRefusedOffline() {
        val pay = pay()
        pay.chooseAccount("QR ngân hàng")
        // Dropping the active network after choosing the account means the pay tap meets an
        // offline device.
        shadowOf(testApp.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        pay.tap(R.id.btnPay)
        assertEquals(pay.getString(R.string.thong_bao_thanh_toan_khi_co_internet), toast())
    }

    @Test
    fun bankQrIsRefusedWhileTurnedOff() {
        val pay = pay()
        pay.chooseAccount("QR ngân hàng")
        // Choosing bank QR already warns, and paying is then refused with a second message.
        assertEquals(pay.getString(R.string.chon_phuong_thuc_thanh_toan_khac), toast())
        pay.tap(R.id.btnPay)
        assertEquals(pay.getString(R.string.thong_bao_mo_thanh_toan_qrcode), toast())
    }

    @Test
    fun severalAccountsAreRefusedWithBankQrOrACardTerminal() {
        // Before the order is opened, its server copy gets two payment accounts, 0 and 2014.
        // JsonContent and MoreAttributes are both JSON held as strings, so the content is parsed,
        // changed and written back as a string.
        testApp.server.serverEvent(1, "1_A")!!.let { order ->
            val content = JsonParser.parseString(order["JsonContent"].asString).asJsonObject
            content.addProperty("MoreAttributes", """{"PaymentMethods":[{"AccountId":0},{"AccountId":2014}]}""")
            order.addProperty("JsonContent", content.toString())
            testApp.server.putServerEvent(1, order)
        }
        val pay = pay()
        pay.tap(R.id.btnPay)
        assertEquals(pay.getString(R.string.khong_ho_tro_nhieu_tai_khoan_thanh_toan_cho_Qr_pay_hoac_POS), toast())
    }

    @Test
    fun theCardTerminalNotPaidLeavesTheOrderUnpaid() {
        val pay = pay()
        pay.chooseAccount("Máy quẹt thẻ")
        // nothing was paid by QR to pay again by card
        assertEquals(pay.getString(R.string.chon_phuong_thuc_thanh_toan_khac), toast())
        pay.tap(R.id.btnPay)
        // The terminal reports nothing paid, so the toast comes and no invoice is stored.
        testApp.waitUntil { toast() == pay.getString(R.string.the_chua_thanh_toan) }
        assertEquals(listOf<Any>(), testApp.component.dataManager().invoices.blockingFirst())
    }

    @Test
    fun theAccountChosenPaysTheOrder() {
        val pay = pay()
        pay.chooseAccount("Chuyển khoản Vietcombank")
        assertEquals("Hình thức: Chuyển khoản Vietcombank", pay.text(R.id.tvAccount))
        // The bank transfer account chosen is stored as account id 5 on the single payment.
        assertEquals(5, pay.payAndWait().moreAttributesLocal.paymentMethods!!.single().accountId)
    }

    @Test
    fun theDrawerListsTheInvoicesAndOneShowsItsLinesAndTotals() {
        val pay = pay()
        pay.tap(R.id.tvVoucher)
        testApp.waitUntil { ShadowDialog.getLatestDialog() != null }
        // GIAM50K takes 50,000, so the invoice comes to 110,000.
        choose("GIAM50K")
        val code = pay.payAndWait().code
        // main still holds the main screen that started payment, so its drawer opens the invoices.
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_invoice, 0)
        val invoices = Robolectric.buildActivity(InvoiceActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = invoices.findViewById<ListView>(R.id.listInvoice)!!
        testApp.waitUntil { list.adapter != null }
        // An invoice row is its code, two spaces, the table and position, two spaces, then the
        // total.
        assertEquals("$code  Bàn 1 [A]  110,000", list.adapter.getItem(0))
        list.performItemClick(null, 0, 0)
        val rows = invoices.findViewById<RecyclerView>(R.id.recyclerInvoiceDetail)!!
        // Three rows: the two order lines and a footer.
        testApp.waitUntil { rows.childCount == 3 }
        assertEquals("Cà phê sữa x 2", rows.getChildAt(0).findViewById<TextView>(R.id.nameItem).text.toString())
        val footer = rows.getChildAt(2)
        // The footer reads subtotal, discount, account and total: 160,000 − 50,000 = 110,000.
        assertEquals(listOf("160,000đ", "-50,000đ", "Tiền mặt", "110,000đ"),
            listOf(R.id.tvSubTotal, R.id.discountView, R.id.accountView, R.id.tvTotal).map { footer.findViewById<TextView>(it).text.toString() })
        // No shipping was charged, so its row is hidden.
        assertEquals(View.GONE, footer.findViewById<View>(R.id.tvShippingCost).visibility)
    }
}
