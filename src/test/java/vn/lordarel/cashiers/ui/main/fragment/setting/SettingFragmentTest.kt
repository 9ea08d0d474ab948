/*
 * Robolectric tests for the settings screen reached through MainActivity's drawer. open signs in,
 * shows SettingFragment and keeps the ActivityController so that a test can recreate the activity.
 * tap clicks a list row and returns the custom view of the MaterialDialog it opens. Each test
 * changes a value in that dialog and checks up to three places: the fragment's summary, the
 * settings kept in the session, and the settings the fake server received.
 */
package vn.lordarel.cashiers.ui.main.fragment.setting

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.navigation.NavigationView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {
    @get:Rule
    val testApp = TestApp()

    /**
     * A getter, not a stored value, so each read sees whatever settings object the session holds
     * at that moment.
     */
    private val settings get() = testApp.component.preferencesHelper().sessionSetting.settings
    /**
     * The controller is kept rather than the activity, so that recreate can be called on it.
     */
    private lateinit var main: ActivityController<MainActivity>

    /** Signs in, opens the main screen and takes the drawer's settings entry. */
    private fun open(userName: String = "admin"): SettingFragment {
        testApp.signIn(userName)
        testApp.bindService()
        // The drawer's settings entry is triggered on the freshly set-up activity, and idling then
        // lets the fragment be shown before shown looks it up.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_setting_fragment, 0)
        testApp.idle()
        return shown()
    }

    private fun shown(): SettingFragment {
        // The main screen must report that it shows a sub settings fragment. The fragment is found
        // by the tag made from its class's canonical name.
        assertTrue(main.get().isUseSubSettingFragment())
        return main.get().supportFragmentManager.findFragmentByTag(SettingFragment::class.java.canonicalName) as SettingFragment
    }

    /** Taps the row at index and gives the view of the dialog it opens. */
    private fun SettingFragment.tap(index: Int): View {
        // Idling first lets the list lay out, so findViewHolderForAdapterPosition has a holder for
        // the row.
        testApp.idle()
        listView.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        return (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()
    }

    private fun View.button(id: Int) = findViewById<View>(id)

    private fun success() = testApp.app.getString(R.string.cap_nhat_du_lieu_thanh_cong)

    @Test
    fun vatMethodAndRateAreSentAndKept() {
        val fragment = open()
        val dialog = fragment.tap(0)
        dialog.button(R.id.radioForEachProduct).performClick()
        // Picking a method sends it without OK. Method 1 is stored both locally and on the server,
        // and it disables the rate field.
        testApp.waitUntil { settings.VATMethod == 1 }
        assertEquals(1, testApp.server.settings()["VATMethod"].asInt)
        assertFalse(dialog.findViewById<EditText>(R.id.edtValue).isEnabled)

        // Method 0 enables the rate field again. The rate is only sent on OK, and 8 shows as "8%"
        // with a success toast.
        dialog.button(R.id.radioVatOnOrder).performClick()
        testApp.waitUntil { settings.VATMethod == 0 }
        dialog.findViewById<EditText>(R.id.edtValue).setText("8")
        dialog.button(R.id.btnOk).performClick()
        testApp.waitUntil { fragment.mVAT.summary == "8%" }
        assertEquals(8.0, settings.vat, 0.0)
        assertEquals(8, testApp.server.settings()["VAT"].asInt)
        assertEquals(success(), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRefusedVatMethodIsRolledBackWithAnErrorAndSentOnce() {
        // The "bep" user's change of VAT method is expected to be refused.
        val fragment = open("bep")
        // each request is made at once, so its reply is the next on the main thread
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val dialog = fragment.tap(0)
        // Counting toasts before the click lets the test prove that exactly one error toast
        // appeared, so the request was not sent twice.
        val toasts = ShadowToast.shownToastCount()
        dialog.button(R.id.radioPriceIncludeVat).performClick()
        testApp.waitUntil { ShadowToast.getTextOfLatestToast() == testApp.app.getString(R.string.thong_bao_loi_xu_ly_du_lieu) }
        testApp.idle()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        // On refusal the radio returns to the previous choice, the local method stays 0, and the
        // server never receives a VATMethod key.
        assertTrue(dialog.findViewById<RadioButton>(R.id.radioVatOnOrder).isChecked)
        assertEquals(0, settings.VATMethod)
        assertFalse(testApp.server.settings().has("VATMethod"))
    }

    @Test
    fun theSettingsStayWhenTheScreenTurns() {
        open()
        // recreate destroys and rebuilds the activity; after idling, the fragment shown again must
        // still summarise the VAT as "0%".
        main.recreate()
        testApp.idle()
        assertEquals("0%", shown().mVAT.summary)
    }

    @Test
    fun pointRedeemValueIsSentAndShown() {
        val fragment = open()
        val dialog = fragment.tap(1)
        // The value is typed with a thousands separator. "1,000" must be read as 1000 and shown
        // back as "Sử dụng 1 điểm = 1,000 đ".
        dialog.findViewById<EditText>(R.id.edtValue).setText("1,000")
        dialog.button(R.id.btnOk).performClick()
        testApp.waitUntil { fragment.mPointRedeem.summary == "Sử dụng 1 điểm = 1,000 đ" }
        assertEquals(1000f, settings.pointToValue, 0f)
        assertEquals(1000.0, testApp.server.settings()["PointToValue"].asDouble, 0.0)
    }

    @Test
    fun excludingDiscountedLinesFromPointsIsSentAndKept() {
        val fragment = open()
        val dialog = fragment.tap(2)
        // Only the product discount box is ticked, so the server gets ExcludeProductDiscount true
        // and ExcludeOrderDiscount false, and OK closes the dialog.
        dialog.findViewById<CheckBox>(R.id.cbExcludeProductDiscount).performClick()
        dialog.button(R.id.btnOk).performClick()
        testApp.waitUntil { settings.excludeProductDiscount }
        assertTrue(testApp.server.settings()["ExcludeProductDiscount"].asBoolean)
        assertFalse(testApp.server.settings()["ExcludeOrderDiscount"].asBoolean)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
