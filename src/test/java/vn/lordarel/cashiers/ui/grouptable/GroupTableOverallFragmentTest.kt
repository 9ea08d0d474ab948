/*
 * Robolectric tests for the table group list, opened from the main screen's drawer inside
 * MainActivity itself. groups reads each list item's toString, which includes its table count. add
 * fills the name field in the add dialog's custom view and confirms it. The tests check ordering,
 * counts and a case-insensitive search, adding online with a server round trip, and refusing an
 * add while offline.
 */
package vn.lordarel.cashiers.ui.grouptable

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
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
import vn.lordarel.cashiers.data.local.DatabaseHelper
import vn.lordarel.cashiers.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class GroupTableOverallFragmentTest {
    @get:Rule
    val testApp = TestApp()

    private fun open(): MainActivity {
        testApp.signIn()
        testApp.bindService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_group_table, 0)
        testApp.waitUntil { main.groups().isNotEmpty() }
        return main
    }

    private fun MainActivity.groups(): List<String> {
        // An empty list comes back while the list view is not yet on screen, so open's wait can
        // keep checking.
        val list = findViewById<ListView>(R.id.listGroupTableView) ?: return listOf()
        return (0 until list.count).map { list.adapter.getItem(it).toString() }
    }

    /** Fills the add form with the name and saves it. */
    private fun MainActivity.add(name: String) {
        findViewById<Button>(R.id.btnAddGroupTable)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        testApp.idle()
    }

    @Test
    fun groupsWithTheirTableCountsNewestFirstAndASearch() {
        val main = open()
        assertEquals(listOf("Phòng riêng (1 bàn)", "Sân vườn (1 bàn)", "Trong nhà (3 bàn)"), main.groups())
        // The upper-case query "SÂN" still matches "Sân vườn".
        main.findViewById<SearchView>(R.id.searchGroupTableView)!!.setQuery("SÂN", false)
        testApp.advance(1)
        testApp.waitUntil { main.groups() == listOf("Sân vườn (1 bàn)") }
    }

    @Test
    fun aGroupIsAddedOnTheServerAndOfflineNot() {
        val main = open()
        main.add("Tầng 2")
        testApp.waitUntil { main.groups().first() == "Tầng 2 (0 bàn)" }
        assertEquals("Thêm mới thành công", ShadowToast.getTextOfLatestToast())
        // Syncing pulls the server's groups into the local database, which shows the new group
        // really reached the server.
        testApp.component.dataManager().syncRoomGroups().blockingAwait()
        assertTrue(DatabaseHelper(testApp.app).getRoomGroups().any { it.name == "Tầng 2" })

        shadowOf(testApp.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        main.add("Tầng 3")
        assertEquals("Vui lòng kiểm tra kết nối mạng", ShadowToast.getTextOfLatestToast())
        // The offline add is refused, so the list keeps its 4 groups: the 3 seeded ones plus "Tầng
        // 2".
        assertEquals(4, main.groups().size)
    }
}
