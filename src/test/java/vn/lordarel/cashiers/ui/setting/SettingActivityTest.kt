package vn.lordarel.cashiers.ui.setting

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.navigation.NavigationView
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
import vn.lordarel.cashiers.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @get:Rule
    val testApp = TestApp()

    @Test
    fun vatRateThenMethodAreSentAndShownInTheRow() {
        testApp.signIn()
        testApp.bindService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_vat_setting, 0)
        val screen = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val row = screen.findViewById<TextView>(R.id.tvVat)!!
        val settings = { testApp.component.preferencesHelper().sessionSetting.settings }
        fun dialog(): View {
            screen.findViewById<View>(R.id.layoutVat)!!.performClick()
            return (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()
        }

        var view = dialog()
        view.findViewById<EditText>(R.id.edtValue).setText("10")
        view.findViewById<View>(R.id.btnOk).performClick()
        testApp.waitUntil { row.text == "10%" }
        assertEquals(10.0, settings().vat, 0.0)
        assertEquals(10, testApp.server.settings()["VAT"].asInt)

        view = dialog()
        view.findViewById<View>(R.id.radioForEachProduct).performClick()
        view.findViewById<View>(R.id.btnOk).performClick()
        testApp.waitUntil { row.text == screen.getString(R.string.vat_tinh_theo_tung_san_pham) }
        assertEquals(1, settings().VATMethod)
        assertEquals(1, testApp.server.settings()["VATMethod"].asInt)
    }
}
