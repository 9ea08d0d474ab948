/*
 * Robolectric tests for the extras editor and the combo menu editor, both reached through the main
 * screen's drawer as a user would reach them. open builds the target activity from the intent the
 * drawer started, and answer clicks whichever button of the latest dialog its lambda returns.
 * serverExtras turns the data manager's extras into "id name productId group" strings, which the
 * tests compare with seedExtras. The tests cover listing, adding, changing an extra's product,
 * validation, the missing-right case for user "bep", delete confirmation, and combo quantity steps
 * and saving.
 */
package vn.lordarel.cashiers.ui.edit

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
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
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.edit.combomenu.ComboMenuActivity
import vn.lordarel.cashiers.ui.edit.extra.ExtraEditActivity
import vn.lordarel.cashiers.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class ProductEditTest {
    @get:Rule
    val testApp = TestApp()

    /** Signs in, then takes the main screen's drawer entry, as a user does. */
    private fun <T : Activity> open(itemId: Int, type: Class<T>, userName: String = "admin"): T {
        testApp.signIn(userName)
        testApp.bindService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(itemId, 0)
        return Robolectric.buildActivity(type, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun openExtras(userName: String = "admin") =
        open(R.id.nav_extra_edit, ExtraEditActivity::class.java, userName).also { testApp.waitUntil { it.lines().size == 3 } }

    private fun Activity.list() = findViewById<ListView>(R.id.listExtra)!!
    /**
     * An adapter that is not set yet counts as 0 rows, so the wait can check the list before it is
     * filled.
     */
    private fun Activity.lines() = (0 until (list().adapter?.count ?: 0)).map { list().getItemAtPosition(it) }
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.tap(id: Int) = findViewById<View>(id)!!.performClick()
    /**
     * The window's decor view holds the whole activity layout, so ids anywhere on the screen are
     * found from it.
     */
    private val Activity.root: View get() = window.decorView

    /** Takes the named product in the product dialog. */
    private fun chooseProduct(screen: Activity, name: String) {
        screen.root.tap(R.id.btnChooseProduct)
        // The lambda clicks the dialog row whose item equals name, then returns the positive
        // button for answer to press. first throws if no row matches.
        answer { listView.performItemClick(null, (0 until listView.count).first { listView.getItemAtPosition(it) == name }, 0); AlertDialog.BUTTON_POSITIVE }
    }

    /**
     * The lambda runs with the latest dialog as its receiver, so it can act on the dialog before
     * it picks the button to click. Idling afterwards lets the click's work finish.
     */
    private fun answer(button: AlertDialog.() -> Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(dialog.button()).performClick()
        testApp.idle()
    }

    /**
     * blockingFirst takes the first list the extras stream emits.
     */
    private fun serverExtras() = testApp.component.dataManager().extras.blockingFirst().map { "${it.id} ${it.name} ${it.productId} ${it.extraGroup}" }

    /**
     * Each entry reads "id name productId group". The third extra has no group, so its string ends
     * in a space.
     */
    private val seedExtras = listOf("1 Thêm cà phê 1 Đồ uống kèm", "2 Thêm nước suối 10 Đồ uống kèm", "3 Thêm cơm 8 ")

    @Test
    fun drawerOpensTheListOfExtras() {
        // Each line joins the extra's name, its product's name and its group with " · ", and
        // leaves the group out when it is empty, as the third line shows.
        assertEquals(listOf("Thêm cà phê · Cà phê đen · Đồ uống kèm", "Thêm nước suối · Nước suối · Đồ uống kèm", "Thêm cơm · Cơm rang dưa bò"), openExtras().lines())
    }

    @Test
    fun addsAnExtraAndClearsTheFieldsForTheNext() {
        val screen = openExtras()
        screen.findViewById<TextView>(R.id.edtExtraName)!!.text = "Thêm trà đào"
        chooseProduct(screen, "Trà đào")
        screen.findViewById<TextView>(R.id.actChooseGroup)!!.text = "Đồ uống kèm"
        // Save and New stores the extra with the next id, 4, and the chosen product's id, 3. It
        // then clears the name, product and group fields.
        screen.root.tap(R.id.btnSaveAndNew)
        testApp.waitUntil { screen.lines().size == 4 }
        assertEquals(seedExtras + "4 Thêm trà đào 3 Đồ uống kèm", serverExtras())
        assertEquals("Thêm trà đào · Trà đào · Đồ uống kèm", screen.lines()[3])
        assertEquals(listOf("", "", ""), listOf(R.id.edtExtraName, R.id.actChooseProduct, R.id.actChooseGroup).map { screen.root.text(it) })
    }

    @Test
    fun choosingAProductChangesTheExtraBeingEdited() {
        val screen = openExtras()
        // Clicking row 2 loads the third extra into the form, which then shows its product.
        screen.list().performItemClick(null, 2, 0)
        assertEquals("Cơm rang dưa bò", screen.root.text(R.id.actChooseProduct))
        chooseProduct(screen, "Phở bò")
        assertEquals("Phở bò", screen.root.text(R.id.actChooseProduct))
        screen.root.tap(R.id.btnSave)
        testApp.waitUntil { screen.lines()[2] == "Thêm cơm · Phở bò" }
        // Only the product id changes, from 8 to 6 for "Phở bò". The name and the empty group stay
        // as they were.
        assertEquals("3 Thêm cơm 6 ", serverExtras()[2])
    }

    @Test
    fun anExtraWithoutNameOrProductIsRefused() {
        val screen = openExtras()
        screen.findViewById<TextView>(R.id.edtExtraName)!!.text = "Thêm đá"
        // A name without a product is refused with a toast, and further down a product without a
        // name is refused the same way. In both cases the server's extras stay unchanged.
        screen.root.tap(R.id.btnSave)
        assertEquals(screen.getString(R.string.vui_long_nhap_ten_va_hang_hoa_mon_them), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        chooseProduct(screen, "Trà đào")
        screen.findViewById<TextView>(R.id.edtExtraName)!!.text = ""
        screen.root.tap(R.id.btnSaveAndNew)
        assertEquals(screen.getString(R.string.vui_long_nhap_ten_va_hang_hoa_mon_them), ShadowToast.getTextOfLatestToast())
        assertEquals(seedExtras, serverExtras())
    }

    @Test
    fun withoutTheRightNothingIsChosenSavedOrDeleted() {
        val screen = openExtras("bep")
        screen.list().performItemClick(null, 0, 0)
        screen.findViewById<TextView>(R.id.edtExtraName)!!.text = "Thêm cà phê sữa"
        // The toast is reset before each button, so a toast left by an earlier button cannot make
        // the next check pass.
        for (button in listOf(R.id.btnChooseProduct, R.id.btnSave, R.id.btnSaveAndNew, R.id.btnDelete)) {
            ShadowToast.reset()
            screen.root.tap(button)
            assertEquals(screen.getString(R.string.thong_bao_khong_co_quyen_su_dung), ShadowToast.getTextOfLatestToast())
        }
        // No dialog opens, so the product chooser is refused before it appears.
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(seedExtras, serverExtras())
    }

    @Test
    fun deletesAnExtraOnlyAfterConfirmation() {
        val screen = openExtras()
        screen.list().performItemClick(null, 1, 0)
        screen.root.tap(R.id.btnDelete)
        // Cancelling the confirmation leaves the server untouched.
        answer { AlertDialog.BUTTON_NEGATIVE }
        assertEquals(seedExtras, serverExtras())
        screen.root.tap(R.id.btnDelete)
        answer { AlertDialog.BUTTON_POSITIVE }
        testApp.waitUntil { screen.lines().size == 2 }
        // Confirming removes extra 2 from the server and from the list, and the delete button is
        // hidden afterwards.
        assertEquals(seedExtras - seedExtras[1], serverExtras())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnDelete)!!.visibility)
    }

    @Test
    fun comboQuantitiesChangeByOneNeverBelowOneAndAreSaved() {
        val screen = open(R.id.nav_combo_menu, ComboMenuActivity::class.java)
        val list = screen.findViewById<BaseRecycleView>(R.id.recycleList)!!
        // Only positions that have a laid-out view holder give rows, so the wait below passes once
        // all three are on screen.
        fun rows() = (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
        fun lines() = rows().map { "${it.text(R.id.tvName)} ${it.text(R.id.edtQuantity)}" }
        testApp.waitUntil { rows().size == 3 }
        assertEquals("Combo bữa sáng", screen.root.text(R.id.tvComboName))
        assertEquals(listOf("Phở bò (Tô) 1", "Cà phê sữa (Ly) 2", "Bia lon (Thùng) 1"), lines())
        val (pho, caPhe, bia) = rows()
        pho.tap(R.id.btnIncrease)
        repeat(2) { caPhe.tap(R.id.btnDecrease) }
        // Bia steps 1, then stays 1 because a decrease never goes below one, then 2, 3 and back to
        // 2. Cà phê sữa goes from 2 to 1 and stays at 1. Phở bò goes from 1 to 2.
        listOf(R.id.btnDecrease, R.id.btnIncrease, R.id.btnIncrease, R.id.btnDecrease).forEach { bia.tap(it) }
        assertEquals(listOf("Phở bò (Tô) 2", "Cà phê sữa (Ly) 1", "Bia lon (Thùng) 2"), lines())

        screen.root.tap(R.id.btnSave)
        testApp.waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.cap_nhat_du_lieu_thanh_cong) }
        val stored = testApp.component.dataManager().getComboComponents(21).blockingFirst()
        // Combo 21 stores item ids with their quantities. The "Thùng" row keeps its 2 in
        // quantityLargeUnit with quantity 0, while the other rows use quantity.
        assertEquals(listOf("6 2.0 0.0", "2 1.0 0.0", "9 0.0 2.0"), stored.map { "${it.itemId} ${it.quantity} ${it.quantityLargeUnit}" })
    }
}
