/*
 * Robolectric tests that drive the kitchen screen the way a user reaches it. Each test signs in
 * through the TestApp rule, opens MainActivity, follows the drawer's kitchen entry and builds
 * KitchenActivity from the intent that MainActivity recorded. The two lists are read back as text
 * by binding every adapter row into a fresh view holder. Results are checked against both lists
 * and against the order lines that the fake server keeps under row keys such as "1_A". After a
 * click, the tests call testApp.advance and then poll with waitUntil, so a step only goes on once
 * the change shows on screen or on the server.
 */
package vn.lordarel.cashiers.ui.kitchen

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.item_kitchen_product.view.btnDone
import kotlinx.android.synthetic.main.item_kitchen_product.view.btnDoneAll
import kotlinx.android.synthetic.main.item_kitchen_product.view.countView
import kotlinx.android.synthetic.main.item_kitchen_product.view.productNameView
import kotlinx.android.synthetic.main.item_kitchen_product.view.tvTableName
import kotlinx.android.synthetic.main.item_kitchen_product.view.tvTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.data.model.KitchenPlus
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.login.LoginActivity
import vn.lordarel.cashiers.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class KitchenActivityTest {
    @get:Rule
    val testApp = TestApp()

    /**
     * Acts on a drawer menu item without opening the drawer: performIdentifierAction with flag 0
     * runs the item's handler as a tap would.
     */
    private fun Activity.drawer(itemId: Int) {
        findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(itemId, 0)
    }

    /**
     * Looks up a view in the drawer's first header; the tests use it for the branch label and the
     * sign-out button.
     */
    private fun Activity.header(id: Int): View =
        findViewById<NavigationView>(R.id.navigationView)!!.getHeaderView(0).findViewById(id)

    /** Signs in, opens the main screen and takes its drawer's kitchen entry, as a user does. */
    private fun openKitchen(): KitchenActivity {
        // The session and the bound service are set up before MainActivity is created, in the same
        // order that every opener in these tests uses.
        testApp.signIn()
        testApp.bindService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.drawer(R.id.nav_kitchen_fragment)
        // Robolectric records the started intent instead of launching it, so the test takes the
        // intent and builds KitchenActivity from it by hand.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(KitchenActivity::class.java.name, intent.component!!.className)
        val kitchen = Robolectric.buildActivity(KitchenActivity::class.java, intent).setup().get()
        // The list fills asynchronously; returning before the first list has rows would make the
        // later row lookups fail.
        testApp.waitUntil { kitchen.toMake().adapter!!.itemCount > 0 }
        return kitchen
    }

    /**
     * The expectations below treat recycleKitchenDone as the list still to make and
     * recycleKitchenDev as the list to deliver.
     */
    private fun Activity.toMake() = findViewById<BaseRecycleView>(R.id.recycleKitchenDone)!!
    private fun Activity.toDeliver() = findViewById<BaseRecycleView>(R.id.recycleKitchenDev)!!

    /** Binds each row of the list as the screen does. */
    private fun BaseRecycleView.rows(): List<View> {
        // Each row gets its own new holder, created and bound straight through the adapter. This
        // reads rows outside the visible area too and does not depend on layout.
        val adapter = adapter!!
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(this, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    /**
     * A row becomes "name count table", for example "Phở bò 1 Bàn 1", which is the form every list
     * expectation in this class uses.
     */
    private fun BaseRecycleView.lines() = rows().map { "${it.productNameView.text} ${it.countView.text} ${it.tvTableName.text}" }

    /**
     * first throws if no row has exactly that name, so a test fails here when the product is
     * missing from the list.
     */
    private fun BaseRecycleView.row(name: String) = rows().first { it.productNameView.text == name }

    /** The order line of a product as the server keeps it. */
    private fun serverLine(rowKey: String, name: String, branchId: Int = 1): JsonObject {
        // The server keeps the order content as a JSON string under JsonContent, so the string is
        // parsed a second time before OrderDetails can be read.
        val content = JsonParser.parseString(testApp.server.serverEvent(branchId, rowKey)["JsonContent"].asString).asJsonObject
        // Returns the first detail line with that name; the tests read its KitDone, KitDev and
        // Printer fields.
        return content["OrderDetails"].asJsonArray.map { it.asJsonObject }.first { it["Name"].asString == name }
    }

    /** Stores an order on the server as another device would. */
    private fun putOrder(branchId: Int, roomId: Int, version: Int, vararg lines: Pair<String, Int>) {
        // Each line carries only Name and Quantity, which is enough for the kitchen list. For
        // example, "Sinh tố bơ" to 2 for room 2 shows as "Sinh tố bơ 2 Bàn 2".
        val content = JsonObject().apply {
            add("OrderDetails", com.google.gson.JsonArray().apply {
                lines.forEach { (name, quantity) -> add(JsonObject().apply { addProperty("Name", name); addProperty("Quantity", quantity) }) }
            })
        }
        testApp.server.putServerEvent(branchId, JsonObject().apply {
            // The row key joins room id and position, so room 2 gives "2_A", the same shape that
            // serverLine is given.
            addProperty("RowKey", "${roomId}_A")
            addProperty("RoomId", roomId)
            addProperty("Position", "A")
            addProperty("Version", version)
            addProperty("JsonContent", content.toString())
        })
    }

    @Test
    fun drawerOpensTheKitchenWithWhatToMakeAndToDeliver() {
        val kitchen = openKitchen()
        // Both lists appear in screen order. A product can sit in both lists at once with separate
        // counts, as "Cà phê sữa" and "Phở bò" do for table 1.
        assertEquals(
            listOf("Cà phê sữa 1 Bàn 1", "Phở bò 1 Bàn 1", "Bún bò Huế 1 Bàn 3", "Bia lon 1 Bàn 3", "Cơm rang dưa bò 1 Phòng VIP", "Nước suối 4 Phòng VIP"),
            kitchen.toMake().lines()
        )
        assertEquals(listOf("Cà phê sữa 1 Bàn 1", "Phở bò 1 Bàn 1", "Cơm rang dưa bò 2 Phòng VIP"), kitchen.toDeliver().lines())
        assertEquals(kitchen.getString(R.string.man_hinh_bar_bep), kitchen.supportActionBar!!.title)
    }

    @Test
    fun markOneAndAllDoneIsSavedSentAndShown() {
        val kitchen = openKitchen()
        kitchen.toMake().row("Phở bò").btnDone.performClick()
        testApp.advance(1)
        // One press moves "Phở bò" from to-make to to-deliver, where its count goes from 1 to 2,
        // and the server line reaches KitDone 2.0.
        testApp.waitUntil { serverLine("1_A", "Phở bò")["KitDone"].asDouble == 2.0 }
        // The change goes out as a new version of the order, so Version must step to 2.
        assertEquals(2, testApp.server.serverEvent(1, "1_A")["Version"].asInt)
        testApp.waitUntil { "Phở bò 2 Bàn 1" in kitchen.toDeliver().lines() }
        assertFalse(kitchen.toMake().lines().any { it.startsWith("Phở bò") })

        // btnDoneAll moves the whole outstanding count at once: all 4 of "Nước suối" reach the
        // deliver list in one press.
        kitchen.toMake().row("Nước suối").btnDoneAll.performClick()
        testApp.advance(1)
        testApp.waitUntil { "Nước suối 4 Phòng VIP" in kitchen.toDeliver().lines() }
        testApp.waitUntil { serverLine("5_A", "Nước suối")["KitDone"].asDouble == 4.0 }
        // The change must also reach the local data manager's map, keyed by room id 5, not only
        // the server and the screen.
        val stored = testApp.component.dataManager().getMapServerEvent(true)[5]!![0].jsonContent.orderDetails
        assertEquals(4.0, stored.first { it.name == "Nước suối" }.kitDone)
    }

    @Test
    fun markOneAndAllDeliveredIsSavedSentAndShown() {
        val kitchen = openKitchen()
        // Delivering one of the 2 waiting "Cơm rang dưa bò" leaves 1 on the deliver list and sets
        // KitDev 1.0 on the server.
        kitchen.toDeliver().row("Cơm rang dưa bò").btnDone.performClick()
        testApp.advance(1)
        testApp.waitUntil { "Cơm rang dưa bò 1 Phòng VIP" in kitchen.toDeliver().lines() }
        testApp.waitUntil { serverLine("5_A", "Cơm rang dưa bò")["KitDev"].asDouble == 1.0 }

        kitchen.toDeliver().row("Cà phê sữa").btnDoneAll.performClick()
        testApp.advance(1)
        testApp.waitUntil { kitchen.toDeliver().lines().none { it.startsWith("Cà phê sữa") } }
        testApp.waitUntil { serverLine("1_A", "Cà phê sữa")["KitDev"].asDouble == 1.0 }
        // Delivering all of "Cà phê sữa" removes it from the deliver list but leaves its to-make
        // row first in that list.
        assertEquals("Cà phê sữa 1 Bàn 1", kitchen.toMake().lines()[0])
    }

    @Test
    fun aLineWhoseOrderIsGoneLeavesLaterChangesSaved() {
        val kitchen = openKitchen()
        // the table was paid on another device and a sync dropped its order before the list reloaded
        testApp.component.dataManager().currentMapServerEvent.remove(1)
        kitchen.toMake().row("Phở bò").btnDone.performClick()
        testApp.advance(1)
        // This press on another room's line must still reach the server, even though the previous
        // press hit an order that is no longer held locally.
        kitchen.toMake().row("Nước suối").btnDone.performClick()
        testApp.advance(1)
        // ?. lets the poll keep waiting while the line has no KitDone field yet, instead of
        // throwing.
        testApp.waitUntil { serverLine("5_A", "Nước suối")["KitDone"]?.asDouble == 1.0 }
    }

    @Test
    fun deliveringOneLineKeepsItsPrinter() {
        val kitchen = openKitchen()
        kitchen.toDeliver().row("Cơm rang dưa bò").btnDone.performClick()
        testApp.advance(1)
        testApp.waitUntil { serverLine("5_A", "Cơm rang dưa bò")["KitDev"]?.asDouble == 1.0 }
        // The line's Printer value must come through a partial delivery unchanged.
        assertEquals("Bếp", serverLine("5_A", "Cơm rang dưa bò")["Printer"].asString)
    }

    @Test
    fun aChangeAnswered401IsSentAfterSigningInAgain() {
        val kitchen = openKitchen()
        // After the sessions expire, the update sent by the click is expected to be answered 401.
        testApp.server.expireSessions()
        kitchen.toMake().row("Phở bò").btnDone.performClick()
        testApp.advance(1)
        testApp.waitUntil { shadowOf(kitchen).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        testApp.signIn()
        // After signing in again the change is on the server with no second click, so the refused
        // update has to be kept and sent again.
        assertEquals(2.0, serverLine("1_A", "Phở bò")["KitDone"].asDouble, 0.0)
    }

    @Test
    fun refreshesEachMinuteAndWhenAnotherDeviceChangesAnOrder() {
        val kitchen = openKitchen()
        // Reads the time text through the list's live view holder rather than a fresh binding, so
        // it shows what the screen itself redrew.
        fun shownTime() = kitchen.toMake().findViewHolderForAdapterPosition(0)!!.itemView.tvTime.text.toString()
        val before = shownTime()
        ((kitchen.toMake().adapter as vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter).list[0] as Product)
            .let { (it.any as KitchenPlus).date.time -= 5 * 60_000 }
        // The first item's date was moved 5 minutes earlier, so after 60 more seconds the periodic
        // refresh must draw a different time.
        testApp.advance(60)
        testApp.waitUntil { shownTime() != before }

        putOrder(1, 2, 1, "Sinh tố bơ" to 2)
        // An order stored on the server for room 2 must show up after 10 more seconds with no
        // action on this screen.
        testApp.advance(10)
        testApp.waitUntil { "Sinh tố bơ 2 Bàn 2" in kitchen.toMake().lines() }
    }

    @Test
    fun syncFromTheDrawerShowsTheServersOrders() {
        val kitchen = openKitchen()
        putOrder(1, 4, 1, "Trà đào" to 3)
        // The sync entry in the kitchen screen's own drawer fetches the new order; room 4 shows as
        // "Sân vườn 1".
        kitchen.drawer(R.id.nav_sync_data)
        testApp.waitUntil { "Trà đào 3 Sân vườn 1" in kitchen.toMake().lines() }
    }

    @Test
    fun switchingBranchShowsThatBranchsOrders() {
        // The order is stored for branch 2 before sign-in, so it can only show once that branch is
        // chosen.
        putOrder(2, 6, 1, "Nước cam" to 1)
        val kitchen = openKitchen()
        kitchen.header(R.id.tvBranch).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the second branch and confirms. The header label, the stored currentBranchId and
        // the list must all switch to branch 2.
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        testApp.waitUntil { (kitchen.header(R.id.tvBranch) as TextView).text == "Chi nhánh: Chi nhánh Cầu Giấy" }
        testApp.waitUntil { kitchen.toMake().lines() == listOf("Nước cam 1 Bàn 1") }
        assertEquals(2, testApp.component.preferencesHelper().sessionSetting.currentBranchId)
    }

    @Test
    fun signOutReturnsToSignIn() {
        val kitchen = openKitchen()
        // Signing out from the drawer header must clear the stored session and start
        // LoginActivity.
        kitchen.header(R.id.btnSignOut).performClick()
        testApp.waitUntil { shadowOf(kitchen).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertFalse(testApp.component.preferencesHelper().isSignedIn)
    }
}
