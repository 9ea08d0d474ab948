/*
 * Robolectric tests for the VAT row of the settings screen. Each test opens the screen from the
 * main screen's drawer and taps the row to get a MaterialDialog's custom view. After each edit a
 * test checks three places: the row's text, the session settings in the preferences helper, and
 * the stub server's settings. Tests set up stored values through the data manager and then sign
 * in, so that the session that follows comes after them.
 */
package vn.lordarel.cashiers.ui.setting

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.navigation.NavigationView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashiers.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @get:Rule
    val testApp = TestApp()

    /**
     * A lambda, so each call reads the session's current settings rather than a value taken when
     * the test was built.
     */
    private val settings = { testApp.component.preferencesHelper().sessionSetting.settings }
    /**
     * Set by open(); dialog() needs it, so open() must come first.
     */
    private lateinit var screen: SettingActivity

    /** Opens the screen from the main screen's drawer. */
    private fun open(): TextView {
        // open() does not sign in; each test signs in first.
        testApp.bindService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_vat_setting, 0)
        screen = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        return screen.findViewById<TextView>(R.id.tvVat)!!
    }

    /** Taps the row: the view of the dialog it opens. */
    private fun dialog(): View {
        screen.findViewById<View>(R.id.layoutVat)!!.performClick()
        return (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()
    }

    @Test
    fun vatRateThenMethodAreSentAndShownInTheRow() {
        testApp.signIn()
        val row = open()

        var view = dialog()
        view.findViewById<EditText>(R.id.edtValue).setText("10")
        view.findViewById<View>(R.id.btnOk).performClick()
        // The row's text changes only after the save completes, so the test waits rather than
        // asserting at once.
        testApp.waitUntil { row.text == "10%" }
        assertEquals(10.0, settings().vat, 0.0)
        assertEquals(10, testApp.server.settings()["VAT"].asInt)

        view = dialog()
        // Choosing the per-product method stores VATMethod 1, both in the session and on the
        // server.
        view.findViewById<View>(R.id.radioForEachProduct).performClick()
        view.findViewById<View>(R.id.btnOk).performClick()
        testApp.waitUntil { row.text == screen.getString(R.string.vat_tinh_theo_tung_san_pham) }
        assertEquals(1, settings().VATMethod)
        assertEquals(1, testApp.server.settings()["VATMethod"].asInt)
    }

    @Test
    fun aMethodTheServerRefusesLeavesTheSessionAsItWas() {
        testApp.signIn()
        // blockingAwait waits until the server holds VATMethod 2, before signing in as "bep".
        testApp.component.dataManager().updateSingleFeatureConfiguration(SendInformationQRCode("VATMethod", 2)).blockingAwait()
        testApp.signIn("bep")
        // each request is made at once, so its reply is the next on the main thread
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        open()
        val view = dialog()
        view.findViewById<View>(R.id.radioVatOnOrder).performClick()
        // The text is set twice without pressing OK; afterwards the session's method must still be
        // 2, the value stored before "bep" signed in.
        listOf("1", "10").forEach { view.findViewById<EditText>(R.id.edtValue).setText(it) }
        // Runs the replies waiting on the main thread before the session is checked.
        testApp.idle()
        assertEquals(2, settings().VATMethod)
    }

    @Test
    fun aRateTypedOverTheStoredOneInOneEditSendsTheChosenMethod() {
        testApp.signIn()
        testApp.component.dataManager().apply {
            updateSingleFeatureConfiguration(SendInformationQRCode("VAT", 12)).blockingAwait()
            updateSingleFeatureConfiguration(SendInformationQRCode("VATMethod", 2)).blockingAwait()
        }
        // Signing in again after storing VAT 12 and method 2 makes the session start from those
        // values.
        testApp.signIn()
        val row = open()
        val view = dialog()
        view.findViewById<View>(R.id.radioVatOnOrder).performClick()
        view.findViewById<EditText>(R.id.edtValue).setText("8")
        view.findViewById<View>(R.id.btnOk).performClick()
        // With the on-order radio chosen and 8 typed, the row shows "8%" and the method becomes 0,
        // replacing the stored 2.
        testApp.waitUntil { row.text == "8%" && settings().VATMethod == 0 }
        assertEquals(0, testApp.server.settings()["VATMethod"].asInt)
    }
}
