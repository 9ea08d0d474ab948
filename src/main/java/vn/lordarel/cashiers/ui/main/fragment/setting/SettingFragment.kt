/*
 * Builds the settings screen in code: three Preference rows made by row(), whose summaries come
 * from the saved session settings. A tap opens a MaterialDialog with a custom layout and fills its
 * fields from that same Settings object. It then attaches a listener class that sends the change
 * through the main activity's presenter. The listeners receive the Settings and session objects
 * themselves, so they can write an accepted value into what this screen reads.
 */
package vn.lordarel.cashiers.ui.main.fragment.setting

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import kotlin.jvm.internal.Ref
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.ui.main.MainActivity
import vn.lordarel.cashiers.util.extension.numberFormat

/**
 * The shop's settings in the main screen: VAT, what a point pays and how points are earned. Each
 * row opens a dialog whose change goes to the server, and into the session once accepted.
 */
class SettingFragment : PreferenceFragmentCompat() {
    /**
     * The host must be MainActivity: the cast throws ClassCastException otherwise, and
     * requireActivity throws when the fragment is detached.
     */
    val rootActivity: MainActivity
        get() = requireActivity() as MainActivity

    val preferencesHelper: PreferencesHelper
        get() = rootActivity.preferencesHelper

    /**
     * Set in onCreatePreferences; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mVAT: Preference
    lateinit var mPointRedeem: Preference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Read once here, so the summaries show the values as they were when the screen was built.
        val setting = preferencesHelper.sessionSetting.settings
        mVAT = row(R.string.thue_vat, setting.vat.numberFormat() + "%") { showDialogVat() }
        mPointRedeem = row(R.string.quy_doi_diem, getString(R.string.su_dung_1_diem) + " " + setting.pointToValue.numberFormat() + " " + preferencesHelper.currencyUnit) { showDialogPointRedeem() }
        // Replaces the whole screen; the rows appear in the order they are added.
        preferenceScreen = preferenceManager.createPreferenceScreen(preferenceManager.context).apply {
            addPreference(mVAT)
            addPreference(mPointRedeem)
            addPreference(row(R.string.tich_diem, null) { showDialogPointCalculation() })
        }
    }

    /**
     * No icon space is reserved, so titles sit at the left edge. The click handler returns true to
     * mark the click as handled.
     */
    private fun row(@StringRes title: Int, summary: String?, onClick: () -> Unit) = Preference(preferenceManager.context).apply {
        setTitle(title)
        this.summary = summary
        isIconSpaceReserved = false
        setOnPreferenceClickListener { onClick(); true }
    }

    /**
     * show builds and displays the dialog at once; callers then fetch its views through
     * getCustomView.
     */
    private fun dialog(@StringRes title: Int, @LayoutRes layout: Int) = MaterialDialog(requireContext()).show {
        title(title)
        customView(layout)
    }

    private fun showDialogVat() {
        val session = preferencesHelper.sessionSetting
        val setting = session.settings
        val dialog = dialog(R.string.thue_vat, R.layout.dialog_vat_setting)
        val edtValue = dialog.getCustomView().findViewById<EditText>(R.id.edtValue)
        val rgMethod = dialog.getCustomView().findViewById<RadioGroup>(R.id.rgMethod)
        edtValue.setText(setting.vat.numberFormat())
        // The rate can be typed only when VATMethod is 0, which maps to radioVatOnOrder below; the
        // per-product and price-includes-VAT methods disable it.
        edtValue.isEnabled = setting.VATMethod == 0
        // Any value other than 1 or 2 selects the VAT-on-order button, 0 included.
        val checkedId = when (setting.VATMethod) {
            1 -> R.id.radioForEachProduct
            2 -> R.id.radioPriceIncludeVat
            else -> R.id.radioVatOnOrder
        }
        rgMethod.check(checkedId)
        // The listener gets the checked id in an IntRef so it can track the last selection across
        // changes. It is attached after check(), so the initial selection does not fire it.
        rgMethod.setOnCheckedChangeListener(VatMethodCheckedListener(this, Ref.IntRef().apply { element = checkedId }, setting, session, edtValue, rgMethod))
        dialog.getCustomView().findViewById<View>(R.id.btnOk).setOnClickListener(VatValueListener(this, edtValue, setting, session, dialog))
    }

    private fun showDialogPointRedeem() {
        val session = preferencesHelper.sessionSetting
        val dialog = dialog(R.string.quy_doi_diem, R.layout.partial_value_ok)
        val edtValue = dialog.getCustomView().findViewById<EditText>(R.id.edtValue)
        // Prefilled with the current value, formatted with numberFormat.
        edtValue.setText(session.settings.pointToValue.numberFormat())
        dialog.getCustomView().findViewById<View>(R.id.btnOk).setOnClickListener(ChoosePointRedeemListener(this, edtValue, session.settings, session, dialog))
    }

    private fun showDialogPointCalculation() {
        val session = preferencesHelper.sessionSetting
        val dialog = dialog(R.string.tich_diem, R.layout.dialog_point_calculation)
        val view = dialog.getCustomView()
        // Both boxes start from the saved session flags.
        val cbOrder = view.findViewById<CheckBox>(R.id.cbExcludeOrderDiscount).apply { isChecked = session.settings.excludeOrderDiscount }
        val cbProduct = view.findViewById<CheckBox>(R.id.cbExcludeProductDiscount).apply { isChecked = session.settings.excludeProductDiscount }
        // The listener reads the boxes only when OK is pressed, so ticking them changes nothing
        // until then.
        view.findViewById<View>(R.id.btnOk).setOnClickListener(ChoosePointCalculationListener(this, cbOrder, cbProduct, session.settings, session, dialog))
    }
}
