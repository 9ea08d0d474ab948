package vn.lordarel.cashiers.ui.setting

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.util.extension.numberFormat
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * The VAT setting as a screen of its own: the row shows the method or the rate, and its dialog
 * sends the change to the server.
 */
class SettingActivity : BaseActivity(), SettingContract.View {
    @Inject
    lateinit var presenter: SettingPresenter

    override fun createLayout() {
        activityComponent.inject(this)
        presenter.attachView(this)
        setContentView(R.layout.activity_setting)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
    }

    override fun createVariableView() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
        displayIconHomeActionbar()
        setTitleActionBar(getString(R.string.cai_dat_thue_vat))
        val setting = preferencesHelper.sessionSetting.settings
        findViewById<TextView>(R.id.tvVat)!!.text = when (setting.VATMethod) {
            1 -> getString(R.string.vat_tinh_theo_tung_san_pham)
            2 -> getString(R.string.gia_ban_bao_gom_vat)
            else -> setting.vat.numberFormat() + "%"
        }
        findViewById<View>(R.id.layoutVat)!!.setOnClickListener { showDialogVat() }
    }

    override fun createVariableNormal() {
    }

    private fun showDialogVat() {
        val session = preferencesHelper.sessionSetting
        val setting = session.settings
        val dialog = MaterialDialog(this).show {
            title(R.string.thue_vat)
            customView(R.layout.dialog_vat_setting)
        }
        val view = dialog.getCustomView()
        val edtValue = view.findViewById<EditText>(R.id.edtValue)
        val rgMethod = view.findViewById<RadioGroup>(R.id.rgMethod)
        val vatMethod = Ref.IntRef()
        edtValue.setText(setting.vat.numberFormat())
        rgMethod.setOnCheckedChangeListener(VatMethodCheckedChangeListener(vatMethod, edtValue))
        rgMethod.check(when (setting.VATMethod) {
            1 -> R.id.radioForEachProduct
            2 -> R.id.radioPriceIncludeVat
            else -> R.id.radioVatOnOrder
        })
        edtValue.addTextChangedListener(VatTextWatcher(this, setting, vatMethod, session))
        val doAction: (String) -> Unit = { findViewById<TextView>(R.id.tvVat)!!.text = it }
        view.findViewById<View>(R.id.btnOk).setOnClickListener(VatSettingClickListener(this, vatMethod, edtValue, setting, doAction, session, dialog))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
