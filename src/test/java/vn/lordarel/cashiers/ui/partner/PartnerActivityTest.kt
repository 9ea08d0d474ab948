/*
 * Drives the customer screen under Robolectric the way a user reaches it. Each test signs in
 * through the TestApp rule, opens MainActivity, taps the customer entry in its drawer and builds
 * PartnerActivity from the intent that tap recorded. The extension helpers read the list through
 * its adapter, open a customer's form by tapping its row, and treat the detail fragment going away
 * as the end of a save or delete. Persistence is checked by calling open again, which builds fresh
 * activities, and comparing what they show with what was typed.
 */
package vn.lordarel.cashiers.ui.partner

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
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
import vn.lordarel.cashiers.data.model.PartnerOnline
import vn.lordarel.cashiers.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class PartnerActivityTest {
    @get:Rule
    val testApp = TestApp()

    /**
     * Signs in as the given user before binding the service; the refusal test passes a user
     * without the update right.
     */
    private fun signIn(userName: String = "admin") {
        testApp.signIn(userName)
        testApp.bindService()
    }

    /** Takes the main screen's drawer entry and waits for the customers. */
    private fun open(): PartnerActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_partner, 0)
        // The drawer tap only records an intent on the main activity's shadow; building
        // PartnerActivity from nextStartedActivity is what starts the screen, with that intent.
        val list = Robolectric.buildActivity(PartnerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        testApp.waitUntil { list.rows().isNotEmpty() }
        return list
    }

    /**
     * Each row is its adapter item's toString, read from the adapter rather than from laid-out
     * child views, so rows that were never drawn are included too.
     */
    private fun PartnerActivity.rows() = findViewById<ListView>(R.id.listPartner).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /**
     * Null when no fragment sits in the detail container; save and delete count as done once this
     * turns null.
     */
    private fun PartnerActivity.form() = supportFragmentManager.findFragmentById(R.id.layoutFragmentDetail)?.view

    /** Taps the customer of that code: its form opens over the list. */
    private fun PartnerActivity.tap(code: String): View {
        // Matched by prefix, so the first row whose text begins with the code is the one tapped.
        val index = rows().indexOfFirst { it.startsWith(code) }
        findViewById<ListView>(R.id.listPartner).performItemClick(null, index, 0)
        testApp.idle()
        // A null fragment view throws here, so a form that failed to open ends the test.
        return form()!!
    }

    private fun PartnerActivity.save(form: View) {
        form.click(R.id.btnSave)
        testApp.waitUntil { form() == null }
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.click(id: Int) {
        findViewById<View>(id).performClick()
        testApp.idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    /** Taps the items of the dialog shown (checks or unchecks them in a multiple choice), then its button. */
    private fun tapItems(vararg items: String) {
        // The dialog is looked up again for each item, and each position comes from the item's
        // label, so the order of the arguments need not match the dialog's order.
        items.forEach { dialog().listView.performItemClick(null, dialog().items().indexOf(it), 0) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        testApp.idle()
    }

    @Test
    fun theDrawerOpensTheCustomers() {
        signIn()
        assertEquals(listOf("KH001 Phạm Thu Trang 0987 654 321", "KH002 Đỗ Quang Huy 0903 111 222"), open().rows())
    }

    @Test
    fun theListPagesThroughEveryCustomer() {
        signIn()
        // 25 customers go in straight through the data manager with no code given; blockingFirst
        // waits for each insert to emit before the next starts.
        repeat(25) { testApp.component.dataManager().insertOrUpdatePartner(PartnerOnline(name = "Khách $it"), 0.0, 0).blockingFirst() }
        // Index 26 is the 27th and last row: the 2 customers already there plus the 25 added, so
        // the list has to reach the last one inserted.
        assertEquals("KH147 Khách 24", open().rows()[26])
    }

    @Test
    fun aNewCustomerNeedsANameAndAGoodEmail() {
        signIn()
        val list = open()
        list.findViewById<View>(R.id.btnAddPartner).performClick()
        testApp.idle()
        val form = list.form()!!
        // Saving with an empty name sets the error on the name field and leaves the form open.
        form.click(R.id.btnSave)
        assertEquals("Vui lòng nhập tên khách hàng", form.findViewById<EditText>(R.id.edtName).error)
        form.type(R.id.edtName, "Lý Thị Mai")
        form.type(R.id.edtEmail, "mai@")
        form.click(R.id.btnSave)
        assertEquals("Email không hợp lệ", form.findViewById<EditText>(R.id.edtEmail).error)
        form.type(R.id.edtEmail, "mai@example.com")
        list.save(form)
        // The new customer is the first row; limit 2 keeps the whole name in one piece, and since
        // no phone was typed the rest of the row is exactly the name.
        val (code, name) = list.rows()[0].split(" ", limit = 2)
        assertEquals("Lý Thị Mai", name)
        // A fresh screen reads the email back, so it was stored and not only displayed.
        assertEquals("mai@example.com", open().tap(code).text(R.id.edtEmail))
    }

    @Test
    fun anEditedCustomerIsSaved() {
        signIn()
        val list = open()
        // The new phone shows in the list at once, and again after reopening.
        list.save(list.tap("KH002").apply { type(R.id.edtPhone, "0912 000 000") })
        assertEquals("KH002 Đỗ Quang Huy 0912 000 000", list.rows()[1])
        assertEquals("0912 000 000", open().tap("KH002").text(R.id.edtPhone))
    }

    @Test
    fun editingIsRefusedWithoutTheUpdateRight() {
        signIn("bep")
        open().tap("KH002").apply { type(R.id.edtPhone, "0912 000 000") }.click(R.id.btnSave)
        assertEquals("Bạn không có quyền sử dụng chức năng này", ShadowToast.getTextOfLatestToast())
        // Reopening shows the phone unchanged, so the refused save wrote nothing.
        assertEquals("0903 111 222", open().tap("KH002").text(R.id.edtPhone))
    }

    @Test
    fun aCustomerIsDeletedAfterConfirmation() {
        signIn()
        val list = open()
        val form = list.tap("KH002")
        form.click(R.id.btnDelete)
        // The negative button cancels, so both rows stay.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        testApp.idle()
        assertEquals(2, list.rows().size)
        form.click(R.id.btnDelete)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming closes the form, which marks the delete as done.
        testApp.waitUntil { list.form() == null }
        assertEquals(listOf("KH001 Phạm Thu Trang 0987 654 321"), list.rows())
        assertEquals(list.rows(), open().rows())
    }

    @Test
    fun theBirthdayCityAndGroupsArePickedAndSaved() {
        signIn()
        val list = open()
        val form = list.tap("KH001")
        // The groups fill in after the form opens, so the test waits for both before changing
        // them.
        testApp.waitUntil { form.text(R.id.btnGroup) == "Khách quen, Khách VIP" }
        form.click(R.id.btnBirthday)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog counts months from zero, so 4 is May and the button later reads
            // 17/05/1990.
            updateDate(1990, 4, 17)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        form.click(R.id.btnCity)
        tapItems("Hải Phòng")
        form.click(R.id.btnGroup)
        // In the multiple-choice dialog this unchecks a group that was checked, leaving only the
        // other.
        tapItems("Khách quen")
        list.save(form)
        val again = open().tap("KH001")
        testApp.waitUntil { again.text(R.id.btnGroup) == "Khách VIP" }
        assertEquals(listOf("17/05/1990", "Hải Phòng"), listOf(again.text(R.id.btnBirthday), again.text(R.id.btnCity)))
    }

    @Test
    fun aNewGroupIsAddedAndOffered() {
        signIn()
        val list = open()
        val form = list.tap("KH001")
        testApp.waitUntil { form.text(R.id.btnGroup) == "Khách quen, Khách VIP" }
        // The add-group dialog holds its EditText as the first child of AppCompat's custom frame,
        // where it is typed into.
        form.click(R.id.btnAddGroup)
        (dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("Khách sỉ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        testApp.waitUntil { ShadowToast.getTextOfLatestToast() == "Thêm mới thành công" }
        form.click(R.id.btnGroup)
        // The new group is offered after the two existing ones.
        assertEquals(listOf("Khách quen", "Khách VIP", "Khách sỉ"), dialog().items())
        // Checks the new group, keeping the two already checked.
        tapItems("Khách sỉ")
        list.save(form)
        val again = open().tap("KH001")
        testApp.waitUntil { again.text(R.id.btnGroup) == "Khách quen, Khách VIP, Khách sỉ" }
    }

    @Test
    fun theCustomerCardGoesToThePrintQueue() {
        signIn()
        open().tap("KH001").click(R.id.btnPrint)
        // The card is either still waiting in the print queue or already taken as the current
        // HTML; orEmpty turns no HTML at all into a failed assertion rather than a null error.
        val html = testApp.app.queuePrint.dequeue()?.html ?: testApp.app.currentHtmlPrinter.orEmpty()
        // The HTML is the assertion's message, so a failure shows what was printed.
        assertTrue(html, html.contains("Phạm Thu Trang") && html.contains("KH001"))
    }
}
