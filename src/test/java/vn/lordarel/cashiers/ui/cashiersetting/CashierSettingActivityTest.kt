/*
 * Robolectric tests for the product screen settings activity, run at a landscape tablet size. Each
 * test signs in, opens the main activity, fires the drawer's settings entry and then builds the
 * settings activity from the intent that entry started. Helpers read product names from the menu
 * adapter, drag tiles with synthesized touch events and read the latest toast. Together the tests
 * check the category orientation toggle, tile size, drag reordering saved on Apply, reset after
 * confirmation, and paging when scrolling to the end.
 */
package vn.lordarel.cashiers.ui.cashiersetting

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import kotlinx.android.synthetic.main.activity_cashier_setting.btnApply
import kotlinx.android.synthetic.main.activity_cashier_setting.btnChangePosition
import kotlinx.android.synthetic.main.activity_cashier_setting.rdnDefault
import kotlinx.android.synthetic.main.activity_cashier_setting.rdnLarge
import kotlinx.android.synthetic.main.activity_cashier_setting.recycleCategoriesView
import kotlinx.android.synthetic.main.activity_cashier_setting.recyclerMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.data.local.DatabaseHelper
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.main.MainActivity

/**
 * Every test runs at 960x600 dp landscape unless it overrides the qualifiers, as the paging test
 * does with a portrait phone size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp-land")
class CashierSettingActivityTest {
    @get:Rule
    val testApp = TestApp()

    /**
     * A getter, so testApp.component is looked up on each use rather than once when the test class
     * is constructed.
     */
    private val prefs get() = testApp.component.preferencesHelper()

    /** Signs in, opens the main screen and takes the drawer's product screen settings entry. */
    private fun open(products: Int = 12): CashierSettingActivity {
        // The reset and paging tests call signIn themselves before seeding data, so a second
        // sign-in is skipped here.
        if (!prefs.isSignedIn) testApp.signIn()
        testApp.bindService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_cashier_setting, 0)
        // nextStartedActivity is the intent the drawer action asked to start, so the settings
        // activity gets the same extras a real launch would give it.
        val screen = Robolectric.buildActivity(CashierSettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The menu shows at most 20 products at first, so the wait expects minOf(products, 20): 12
        // seeded products give 12 and 25 give 20. The category list must also hold its 4 items.
        testApp.waitUntil { screen.names().size == minOf(products, 20) && screen.recycleCategoriesView.adapter!!.itemCount == 4 }
        return screen
    }

    /**
     * Only Product entries are kept, so any other item types in the adapter list are skipped.
     */
    private fun CashierSettingActivity.names() = (recyclerMenu.adapter as BaseRecycleAdapter).list.filterIsInstance<Product>().map { it.name }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Long-presses the product tile at from and drags it across the one at to, in the same row. */
    private fun CashierSettingActivity.drag(from: Int, to: Int) {
        // The looper is idled first so the tiles are laid out; findViewHolderForAdapterPosition
        // returns null for positions that are not laid out, and the !! would then fail.
        testApp.idle()
        val a = recyclerMenu.findViewHolderForAdapterPosition(from)!!.itemView
        val b = recyclerMenu.findViewHolderForAdapterPosition(to)!!.itemView
        // Every event shares this downTime, which ties them into one gesture.
        val downTime = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = recyclerMenu.dispatchTouchEvent(
            MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, a.top + a.height / 2f, 0))
        touch(MotionEvent.ACTION_DOWN, a.left + a.width / 2f)
        // Idling one second of looper time outlasts the platform's long-press timeout, so the
        // press becomes a drag before the moves arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The first move only takes the touch from the tile; the next ones drag it.
        repeat(3) { touch(MotionEvent.ACTION_MOVE, b.right - 1f) }
        // Releasing one pixel inside the right edge of the target tile keeps the pointer over that
        // tile when the drop happens.
        touch(MotionEvent.ACTION_UP, b.right - 1f)
        testApp.idle()
    }

    @Test
    fun categoriesTurnToAGridOnTopAndApplyKeepsIt() {
        val screen = open()
        // The button's label flips between the two strings with each click, and after the flip the
        // categories use a GridLayoutManager.
        assertEquals(screen.getString(R.string.xoay_ngang), screen.btnChangePosition.text)
        screen.btnChangePosition.performClick()
        assertEquals(screen.getString(R.string.xoay_doc), screen.btnChangePosition.text)
        assertTrue(screen.recycleCategoriesView.layoutManager is GridLayoutManager)
        // Apply is what stores categoriesVertical as false and shows the success toast.
        screen.btnApply.performClick()
        assertEquals(false, prefs.categoriesVertical)
        assertEquals(screen.getString(R.string.cap_nhat_du_lieu_thanh_cong), toast())
    }

    @Test
    fun aLargerTileSizeFitsFewerProductsInARow() {
        val screen = open()
        fun columns() = (screen.recyclerMenu.layoutManager as GridLayoutManager).spanCount
        val before = columns()
        screen.rdnLarge.performClick()
        // Choosing the large size writes 3 to preferences at once, without Apply, and lowers the
        // grid's span count.
        assertEquals(3, prefs.menuItemSize)
        assertTrue(columns() < before)
        // The size change reloads the menu, so the test waits for all 12 products to come back.
        testApp.waitUntil { screen.names().size == 12 }
    }

    @Test
    fun draggedOrderIsSavedOnApply() {
        val screen = open()
        // Dragging tile 0 onto tile 1 swaps the first two products, so the second product, "Cà phê
        // sữa", now leads.
        screen.drag(0, 1)
        assertEquals("Cà phê sữa", screen.names()[0])
        screen.btnApply.performClick()
        testApp.waitUntil { toast() == screen.getString(R.string.cap_nhat_du_lieu_thanh_cong) }
        // Positions are saved as product ids in their new order, both on the server and in
        // preferences: 2 and 1 swapped, the rest unchanged.
        assertEquals(listOf(2, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), testApp.server.productPositions())
        assertEquals(listOf(2, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), prefs.productPositions)
    }

    @Test
    fun resetAfterConfirmationRestoresOrderOrientationAndSize() {
        testApp.signIn()
        // Seeding positions [3, 1] puts product 3, "Trà đào", first. Size 1 and horizontal
        // categories are non-default values that the reset must undo.
        testApp.component.dataManager().saveProductPositions(listOf(3, 1)).blockingAwait()
        prefs.putMenuItemSize(1)
        prefs.putCategoriesVertical(false)
        val screen = open()
        assertEquals("Trà đào", screen.names()[0])
        shadowOf(screen).clickMenuItem(R.id.mnuReset)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        testApp.waitUntil { toast() == screen.getString(R.string.cap_nhat_du_lieu_thanh_cong) }
        // After the reset the default order returns, led by "Cà phê đen", and the server keeps an
        // empty position list. Size goes back to 2, the categories turn vertical again and the
        // default size radio is checked.
        testApp.waitUntil { screen.names().firstOrNull() == "Cà phê đen" }
        assertEquals(12, screen.names().size)
        assertEquals(listOf<Int>(), testApp.server.productPositions())
        assertEquals(2, prefs.menuItemSize)
        assertTrue(prefs.categoriesVertical && screen.rdnDefault.isChecked)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun scrollingToTheEndLoadsTheNextPage() {
        testApp.signIn()
        // The 25 seeded products replace the usual 12, so open(25) waits for the first page of 20.
        DatabaseHelper(testApp.app).replaceProducts((1L..25L).map { Product(id = it, name = "Món $it") })
        val screen = open(25)
        // Scrolling to position 19, the last tile of the first page, brings in the remaining 5
        // products.
        screen.recyclerMenu.scrollToPosition(19)
        testApp.waitUntil { screen.names().size == 25 }
        assertEquals("Món 25", screen.names().last())
        val tile = screen.recyclerMenu.findViewHolderForAdapterPosition(19)!!.itemView
        // The tile at position 19 still shows "Món 20", so the next page was appended after the
        // first one rather than replacing it.
        assertEquals("Món 20", tile.findViewById<TextView>(R.id.tvProductName).text)
    }
}
