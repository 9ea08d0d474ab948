/*
 * Robolectric tests of CashiersService syncing against a local server on port 9365 seeded from a
 * JSON file. Each test signs in through DataManager, binds the service through TestApp, then
 * checks what a sync leaves in the device database and on the server.
 */
package vn.lordarel.cashiers.data

import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.data.local.DatabaseHelper
import vn.lordarel.cashiers.stub.PosServer

@RunWith(RobolectricTestRunner::class)
class CashiersServiceTest {
    @get:Rule
    val testApp = TestApp()

    @Test
    fun syncFillsTheDatabase() {
        testApp.component.dataManager().login("127.0.0.1", "admin", "123456").blockingFirst()
        // ignoreElements drops the emitted items, so blockingAwait only waits for the sync to
        // complete or fail.
        testApp.bindService().syncAllData(true).ignoreElements().blockingAwait()
        val database = DatabaseHelper(testApp.app)
        // The second call's arguments narrow the five seeded rooms to the three named Bàn.
        assertEquals(listOf("Bàn 1", "Bàn 2", "Bàn 3", "Sân vườn 1", "Phòng VIP"), database.getRooms(0, "").map { it.name })
        assertEquals(listOf("Bàn 1", "Bàn 2", "Bàn 3"), database.getRooms(1, "Bàn").map { it.name })
        assertEquals(12, database.getProducts(20, 0).size)
        // The seeded events with ids 1, 3 and 5 land both in the database and, keyed by id, in
        // DataManager's map.
        assertEquals(listOf("1_A", "3_A", "5_A"), database.getServerEvents().map { it.rowKey })
        assertEquals(listOf(1, 3, 5), testApp.component.dataManager().currentMapServerEvent.keys.toList())
    }

    @Test
    fun anOrderThatCannotBeSentWaitsForTheNextSync() {
        testApp.signIn()
        val service = testApp.bindService()
        val dataManager = testApp.component.dataManager()
        // A copy of room 1's first event with version 2, so the server can later be checked for
        // the change.
        val order = dataManager.currentMapServerEvent[1]!![0].copy(version = 2)
        // With the server stopped the send fails, and the event is expected to be stored offline.
        testApp.server.stop()
        service.sendMessage(serverEvents = order)
        testApp.waitUntil { dataManager.countOfflineServerEvents().blockingFirst() == 1 }

        // A fresh server from the same seed; after signing in again, a sync must push the stored
        // event, leaving none offline and version 2 on the server.
        testApp.server = PosServer.start(9365, Paths.get("stubs/server/seed.json"))
        dataManager.login("127.0.0.1", "admin", "123456").blockingFirst()
        service.syncAllData(true).ignoreElements().blockingAwait()
        assertEquals(0, dataManager.countOfflineServerEvents().blockingFirst())
        assertEquals(2, testApp.server.serverEvent(1, "1_A")["Version"].asInt)
    }
}
