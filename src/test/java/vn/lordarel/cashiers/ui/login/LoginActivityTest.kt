/*
 * Robolectric tests for signing in and for what happens when a session ends. The login screen is
 * started from the manifest's launcher intent, its fields are filled and its button pressed.
 * Robolectric's record of the next started activity shows where the app went. The TestApp server
 * checks passwords and can expire sessions, which lets the tests check that a 401 answer sends the
 * user back to sign-in and clears the stored session. The last test builds its own OkHttp client
 * around UnauthorisedInterceptor to read the timeout that the chain passes on.
 */
package vn.lordarel.cashiers.ui.login

import android.content.Intent
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.data.constants.Pos365Constants
import vn.lordarel.cashiers.data.remote.UnauthorisedInterceptor
import vn.lordarel.cashiers.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule
    val testApp = TestApp()

    /** The app's start: the launcher entry of the manifest. */
    private fun start(): LoginActivity {
        // Starting from getLaunchIntentForPackage checks the manifest as well: the launcher entry
        // must point at LoginActivity.
        val intent = testApp.app.packageManager.getLaunchIntentForPackage(testApp.app.packageName)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun LoginActivity.signIn(host: String, userName: String, password: String) {
        findViewById<EditText>(R.id.edtHostName)!!.setText(host)
        findViewById<EditText>(R.id.edtUserName)!!.setText(userName)
        findViewById<EditText>(R.id.edtPassword)!!.setText(password)
        // All three fields are set before the press, so each call is one full attempt; an empty
        // string leaves that field blank.
        findViewById<android.view.View>(R.id.btnLogin)!!.performClick()
    }

    private fun LoginActivity.nextScreen(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun rightPasswordStoresTheSessionAndOpensMain() {
        val screen = start()
        screen.signIn("127.0.0.1", "admin", "123456")
        var next: Intent? = null
        // next is assigned inside the poll so that the started intent can be used after the wait.
        testApp.waitUntil { next = screen.nextScreen(); next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        val prefs = testApp.component.preferencesHelper()
        // A successful sign-in stores a non-empty session id and the user, and makes branch 1 the
        // current branch.
        assertTrue(prefs.sessionId.isNotEmpty())
        assertEquals("Nguyễn Văn An", prefs.sessionSetting.currentUser.name)
        assertEquals(1, prefs.sessionSetting.currentBranchId)
    }

    @Test
    fun wrongPasswordOrEmptyFieldKeepsTheScreen() {
        val screen = start()
        screen.signIn("127.0.0.1", "admin", "")
        // The empty password is refused at once with no wait, so this check runs on the screen
        // before any request is made.
        assertEquals(screen.getString(R.string.vui_long_nhap_day_du), ShadowToast.getTextOfLatestToast())
        screen.signIn("127.0.0.1", "admin", "654321")
        testApp.waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.sai_ten_dang_nhap_hoac_mat_khau) }
        // A wrong password starts no activity and leaves no session stored.
        assertEquals(null, screen.nextScreen())
        assertFalse(testApp.component.preferencesHelper().isSignedIn)
    }

    @Test
    fun storedSessionGoesStraightToMain() {
        testApp.signIn()
        // With a stored session, the login screen goes straight on to MainActivity.
        assertEquals(MainActivity::class.java.name, start().nextScreen()!!.component!!.className)
    }

    @Test
    fun answer401ReturnsToSignIn() {
        testApp.signIn()
        testApp.bindService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        testApp.server.expireSessions()
        // The sync entry is used only to send a request after the expiry, which the server answers
        // 401.
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_sync_data, 0)
        testApp.waitUntil { shadowOf(main).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertFalse(testApp.component.preferencesHelper().isSignedIn)
        // The screen that got the 401 must also finish, so that back does not return to it.
        assertTrue(main.isFinishing)
    }

    @Test
    fun ordersRequestsWaitLonger() {
        testApp.signIn()
        var readTimeout = 0
        // as the app's client joins it; the next interceptor sees the chain it hands on
        val client = OkHttpClient.Builder().addInterceptor(UnauthorisedInterceptor(testApp.app, testApp.component.preferencesHelper()))
            .addInterceptor { readTimeout = it.readTimeoutMillis(); it.proceed(it.request()) }.build()
        // A request to api/orders is expected to get a 60,000 ms read timeout. execute runs the
        // chain synchronously and close releases the response.
        client.newCall(Request.Builder().url(Pos365Constants.BASE_URL_API + "api/orders?format=json").build()).execute().close()
        assertEquals(60_000, readTimeout)
    }
}
