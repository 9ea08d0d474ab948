/*
 * Robolectric tests for the voucher settings screen, which is reached from the main screen's
 * drawer. openVouchers() signs in the given user and checks that the drawer starts this activity.
 * For an admin it also waits until the list has rows. Rows are read by binding every adapter
 * position. The shown list and detail fragments are found by tag, which is each class's canonical
 * name. Adding a voucher goes through save(), which fills the form, may pick an expiry day in a
 * DatePickerDialog, then taps save. The checks cover refusals (toasts), the detail texts, and the
 * narrow and wide layouts.
 */
package vn.lordarel.cashiers.ui.voucherV2

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.main.MainActivity
import vn.lordarel.cashiers.ui.voucherV2.fragment.detail.VoucherSettingDetailV2Fragment
import vn.lordarel.cashiers.ui.voucherV2.fragment.list.VoucherSettingListV2Fragment

@RunWith(RobolectricTestRunner::class)
class VoucherSettingV2ActivityTest {
    @get:Rule
    val testApp = TestApp()

    /** Signs in and takes the main screen's drawer entry, as a user does; an admin waits for the list. */
    private fun openVouchers(userName: String = "admin"): VoucherSettingV2Activity {
        testApp.signIn(userName)
        testApp.bindService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_voucher_setting, 0)
        val intent = shadowOf(main).nextStartedActivity
        // The drawer entry must start this activity; the intent is then used to build it.
        assertEquals(VoucherSettingV2Activity::class.java.name, intent.component!!.className)
        val vouchers = Robolectric.buildActivity(VoucherSettingV2Activity::class.java, intent).setup().get()
        // Only an admin waits for rows; another user is refused and would leave the list empty, so
        // the wait would never end.
        if (userName == "admin") testApp.waitUntil { vouchers.lines().isNotEmpty() }
        return vouchers
    }

    /** The list's rows, bound as the screen binds them. */
    private fun VoucherSettingV2Activity.rows(): List<View> {
        val list = findViewById<BaseRecycleView>(R.id.recycleVoucherV2)!!
        val adapter = list.adapter!!
        // Every row is built with view type 0 and bound into a new holder, so rows off screen
        // count too.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).also { h -> adapter.bindViewHolder(h, it) }.itemView }
    }

    private fun VoucherSettingV2Activity.lines() = rows().map { "${it.text(R.id.tvVoucherCode)} ${it.text(R.id.tvVoucherValue)}" }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Null when no fragment with that tag is attached.
     */
    private fun VoucherSettingV2Activity.shown(fragment: Class<*>) = supportFragmentManager.findFragmentByTag(fragment.canonicalName)

    /**
     * Fails at !! when the detail fragment is absent, and at requireView when it has no view.
     */
    private fun VoucherSettingV2Activity.detail(id: Int) = shown(VoucherSettingDetailV2Fragment::class.java)!!.requireView().text(id)

    /**
     * False when the list fragment is absent or not visible, as when the detail replaces it.
     */
    private fun VoucherSettingV2Activity.listShown() = shown(VoucherSettingListV2Fragment::class.java)?.isVisible == true

    private fun VoucherSettingV2Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        testApp.idle()
    }

    /** Fills the add form and saves; expiryInDays picks the expiry day in the calendar, null picks none. */
    private fun VoucherSettingV2Activity.save(code: String, value: String, isPercent: Boolean, expiryInDays: Int?) {
        findViewById<EditText>(R.id.edtCodeVoucherV2).setText(code)
        findViewById<EditText>(R.id.edtValueVoucherV2).setText(value)
        findViewById<CheckBox>(R.id.cbPercentVoucherV2).isChecked = isPercent
        if (expiryInDays != null) {
            tap(R.id.tvExpiryDateVoucherV2)
            // The day is today plus expiryInDays: -1 picks yesterday and 0 picks today.
            val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, expiryInDays) }
            val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
            // Calendar.MONTH is zero-based, the same as updateDate expects, so it is passed
            // without change.
            dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            testApp.idle()
        }
        tap(R.id.btnSaveVoucherV2)
    }

    @Test
    fun drawerOpensTheServersVouchers() {
        val vouchers = openVouchers()
        // A percent voucher shows "10%" and an amount voucher shows grouped digits, "50,000".
        assertEquals(listOf("KM10 10%", "GIAM50K 50,000"), vouchers.lines())
        assertEquals(vouchers.getString(R.string.thiet_lap_ma_voucher), vouchers.supportActionBar!!.title)
    }

    @Test
    fun aTappedVoucherOpensOverTheListAndBackReturnsToIt() {
        val vouchers = openVouchers()
        vouchers.rows()[1].performClick()
        testApp.idle()
        // On the default narrow screen the detail takes the list's place, so the list is not
        // visible.
        assertFalse(vouchers.listShown())
        assertEquals("Mã voucher: GIAM50K", vouchers.detail(R.id.tvVoucherCode))
        assertEquals("Giá trị: 50,000", vouchers.detail(R.id.tvVoucherValue))
        assertEquals("Ngày tạo: 10/02/2026", vouchers.detail(R.id.tvVoucherCreatedDate))
        assertEquals("Ngày hết hạn: Không thời hạn", vouchers.detail(R.id.tvVoucherExpiryDate))
        vouchers.onBackPressed()
        testApp.idle()
        assertTrue(vouchers.listShown())
    }

    @Test
    fun addingRefusesAnEmptyCodeAndAPastExpiryThenShowsTheNewVoucherInTheList() {
        val vouchers = openVouchers()
        vouchers.tap(R.id.btnAddVoucherV2)
        // A code made of spaces is refused like an empty one.
        vouchers.save("  ", "20", true, null)
        assertEquals("Vui lòng nhập mã voucher", ShadowToast.getTextOfLatestToast())
        // Yesterday's expiry is refused; the next save, with today's date, is accepted.
        vouchers.save("TET2027", "20", true, -1)
        assertEquals("Ngày hết hạn không hợp lệ", ShadowToast.getTextOfLatestToast())

        vouchers.save("TET2027", "20", true, 0)
        testApp.waitUntil { ShadowToast.getTextOfLatestToast() == "Thêm mới voucher thành công" }
        testApp.waitUntil { vouchers.listShown() && vouchers.lines() == listOf("KM10 10%", "GIAM50K 50,000", "TET2027 20%") }
        vouchers.rows()[2].performClick()
        testApp.idle()
        val today = Calendar.getInstance()
        assertEquals(
            "Ngày hết hạn: %02d/%02d/%d".format(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR)),
            vouchers.detail(R.id.tvVoucherExpiryDate)
        )
    }

    @Test
    fun aUserWithoutTheRightIsRefused() {
        val vouchers = openVouchers("bep")
        assertEquals("Bạn không có quyền sử dụng chức năng này", ShadowToast.getTextOfLatestToast())
        // A user without the right gets a toast, and the screen finishes right after opening.
        assertTrue(vouchers.isFinishing)
    }

    @Test
    @Config(qualifiers = "w960dp-h720dp")
    fun aWideScreenShowsTheVoucherAndTheFormBesideTheList() {
        val vouchers = openVouchers()
        vouchers.rows()[0].performClick()
        testApp.idle()
        assertTrue(vouchers.listShown())
        assertEquals("Giá trị: 10%", vouchers.detail(R.id.tvVoucherValue))

        vouchers.tap(R.id.btnAddVoucherV2)
        vouchers.save("HE2027", "15000", false, null)
        // After a save on the wide screen, the new voucher appears as "HE2027 15,000" and the code
        // field is cleared for the next entry.
        testApp.waitUntil { "HE2027 15,000" in vouchers.lines() && vouchers.findViewById<EditText>(R.id.edtCodeVoucherV2)?.text?.isEmpty() == true }
        assertTrue(vouchers.listShown())
    }
}
