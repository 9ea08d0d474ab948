/*
 * Robolectric tests for moving Bàn 1's order to another table through the transfer screen, with
 * and without a network. moveBan1To() goes from the main screen's room list to the table, then to
 * the transfer screen. When offline it clears the active network just before the room is tapped,
 * and it waits until the transfer screen finishes. It returns the main screen's controller so that
 * a test can run it through its lifecycle again. Checks read the stub server's rows, which are
 * keyed by room and row key such as "1_A", the device's rows through rowKeys(), and the app's
 * print lists.
 */
package vn.lordarel.cashiers.ui.transformtable

import android.content.Context
import android.net.ConnectivityManager
import android.widget.ListView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.data.local.DatabaseHelper
import vn.lordarel.cashiers.ui.main.MainActivity
import vn.lordarel.cashiers.ui.restaurantV2.RestaurantV2Activity

@RunWith(RobolectricTestRunner::class)
class TransformActivityTest {
    @get:Rule
    val testApp = TestApp()

    /** Opens Bàn 1's order from the room list, then its table transfer, and taps the room: the main screen and the transfer. */
    private fun moveBan1To(room: String, online: Boolean = true): Pair<ActivityController<MainActivity>, TransformActivity> {
        testApp.signIn()
        testApp.bindService()
        // The controller is kept, not only the activity, so a test can pause, restart and resume
        // the main screen later.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        testApp.waitUntil { main.findViewById<ListView>(R.id.listRoomView)!!.adapter != null }
        // Position 0 of the room list is taken as Bàn 1.
        main.findViewById<ListView>(R.id.listRoomView)!!.performItemClick(null, 0, 0)
        val table = Robolectric.buildActivity(RestaurantV2Activity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(table).clickMenuItem(R.id.action_transform)
        val transform = Robolectric.buildActivity(TransformActivity::class.java, shadowOf(table).nextStartedActivity).setup().get()
        // Only the room tap below runs with no active network; the table and transfer screens are
        // set up while online.
        if (!online) shadowOf(testApp.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val list = transform.findViewById<ListView>(R.id.listRoomView)!!
        // first throws if no room has this name; the position found is the one clicked.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == room }, 0)
        // The transfer screen finishing marks the end of the move, so checks start only after it.
        testApp.waitUntil { transform.isFinishing }
        return screen to transform
    }

    private fun MainActivity.drawerItem(id: Int) = findViewById<NavigationView>(R.id.navigationView)!!.menu.findItem(id)

    /**
     * Row keys of the device's rows for the room; a room with none gives an empty list.
     */
    private fun rowKeys(roomId: Int) = testApp.component.dataManager().getMapServerEvent(true)[roomId].orEmpty().map { it.rowKey }

    @Test
    fun onlineTheServerMovesTheOrder() {
        moveBan1To("Bàn 2")
        // Online, the server drops "1_A" and holds the order under "2_A", whose content names Bàn
        // 2.
        assertNull(testApp.server.serverEvent(1, "1_A"))
        assertEquals("Bàn 2", JsonParser.parseString(testApp.server.serverEvent(1, "2_A")!!["JsonContent"].asString).asJsonObject["RoomName"].asString)
        assertEquals(listOf<String>() to listOf("2_A"), rowKeys(1) to rowKeys(2))
    }

    @Test
    fun offlineTheDeviceMovesTheOrderToAFreePositionQueuesItAndPrintsItsSlips() {
        moveBan1To("Bàn 3", online = false)
        assertEquals("Chuyển bàn thành công", ShadowToast.getTextOfLatestToast())
        // Bàn 3 already has "3_A", so offline the order takes the next free position, giving
        // "3_B".
        assertEquals(listOf<String>() to listOf("3_A", "3_B"), rowKeys(1) to rowKeys(3))
        // a slip for each kitchen printer of the lines (Bar, Bếp)
        testApp.waitUntil { testApp.app.listPrintBack.size == 2 }
        assertTrue(testApp.app.listPrintBack.all { it.html.contains("Bàn 1 [A] =>  Bàn 3 [B]") })
        // The move is only queued on the device; the server learns of it when syncAllData runs
        // below.
        assertNull(testApp.server.serverEvent(1, "3_B"))

        testApp.component.dataManager().syncAllData().blockingAwait()
        assertNull(testApp.server.serverEvent(1, "1_A"))
        assertEquals("3_B", testApp.server.serverEvent(1, "3_B")!!["RowKey"].asString)
        // After the sync, the server has "3_B", no "1_A", and nothing is left in the device's
        // queue of table changes.
        assertTrue(DatabaseHelper(testApp.app).getQueuedChangeTables().isEmpty())
    }

    @Test
    fun backOnTheMainScreenTheSlipsKeptOfflineGoToThePrintQueueAndTheWaitingOrderIsCounted() {
        val (main, transform) = moveBan1To("Bàn 3", online = false)
        testApp.waitUntil { testApp.app.listPrintBack.size == 2 }
        // Runs the main screen through pause and stop, gives it the intent the transfer screen
        // started, then restarts and resumes it.
        main.pause().stop().newIntent(shadowOf(transform).nextStartedActivity).restart().resume()
        // One slip is at the current printer and the other is the next in the queue; both must
        // carry the move line.
        val slips = listOf(testApp.app.currentHtmlPrinter, testApp.app.queuePrint.dequeue()?.html)
        assertTrue(testApp.app.listPrintBack.isEmpty() && slips.all { it.orEmpty().contains("Bàn 1 [A] =>  Bàn 3 [B]") })
        // The drawer's waiting-orders entry counts the single queued move as 1.
        testApp.waitUntil { main.get().drawerItem(R.id.nav_cloud_fragment).title.toString() == "Đơn hàng chờ gửi (1)" }
    }

    @Test
    fun theDrawersWaitingOrdersAreSentAfterTheOfflineMove() {
        val main = moveBan1To("Bàn 3", online = false).first.get()
        // Opening the waiting-orders entry from the drawer sends the queue; the test waits until
        // the count of offline events is 0.
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_cloud_fragment, 0)
        testApp.waitUntil { testApp.component.dataManager().countOfflineServerEvents().blockingFirst() == 0 }
        assertNull(testApp.server.serverEvent(1, "1_A"))
        assertTrue(testApp.server.serverEvent(1, "3_B") != null && DatabaseHelper(testApp.app).getQueuedChangeTables().isEmpty())
    }
}
