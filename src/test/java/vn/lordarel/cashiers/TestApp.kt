package vn.lordarel.cashiers

import android.content.ComponentName
import android.os.Looper
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.lordarel.cashiers.data.CashiersService
import vn.lordarel.cashiers.stub.PosServer

/**
 * What a test needs around the app: the stand-in server on the port the app's requests use, the
 * host's part (binding CashiersService), a clock for timed streams, and waiting on the main thread.
 */
class TestApp : ExternalResource() {
    lateinit var server: PosServer
    val clock = TestScheduler()
    val app: CashierApplication
        get() = RuntimeEnvironment.getApplication() as CashierApplication
    val component
        get() = app.applicationComponent

    override fun before() {
        server = PosServer.start(9365, Paths.get("stubs/server/seed.json"))
        RxJavaPlugins.setComputationSchedulerHandler { clock }
    }

    override fun after() {
        RxJavaPlugins.reset()
        server.stop()
    }

    /** Signs in through the app's own DataManager and fills the device's database. */
    fun signIn(userName: String = "admin") {
        component.dataManager().login("127.0.0.1", userName, "123456").blockingFirst()
        component.dataManager().syncAllData().blockingAwait()
    }

    /** Does the host's part of bindService: the app's screens get this CashiersService. */
    fun bindService(): CashiersService {
        val service = Robolectric.buildService(CashiersService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CashiersService::class.java), service.onBind(android.content.Intent())
        )
        return service
    }

    fun advance(seconds: Long) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        idle()
    }

    /** Runs what is due on the clock and on the main thread, screen frames included. */
    fun idle() {
        clock.triggerActions()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** Runs the main thread until the condition holds (the server is answered on other threads). */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
