/*
 * Hosts the voucher-setting screens. It starts on the voucher list and swaps in the add-new or
 * detail screen when its contract methods are called. Each navigation call builds a Bundle and
 * passes two lambdas to handlerMultiUIwh960, which runs one of them. The first lambda places the
 * screen with displayFragment. The second uses displayMultiFragment in layoutFragmentOverAll,
 * naming the list screen alongside. The presenter must be injected before the layout is set.
 */
package vn.lordarel.cashiers.ui.voucherV2

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.VoucherResult
import vn.lordarel.cashiers.ui.voucherV2.fragment.addnew.AddNewVoucherFragment
import vn.lordarel.cashiers.ui.voucherV2.fragment.detail.VoucherSettingDetailV2Fragment
import vn.lordarel.cashiers.ui.voucherV2.fragment.list.VoucherSettingListV2Fragment
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

class VoucherSettingV2Activity : BaseActivity(), VoucherSettingV2Contract.View {

    override fun createLayout() {
        // Injection has to come before attachView, because presenter is a lateinit field filled
        // here and reading it earlier throws.
        activityComponent.inject(this)
        presenter.attachView(this)
        setContentView(R.layout.activity_voucher_setting)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
        // The list is added only on a fresh start. After recreation the fragment manager restores
        // its saved fragments, so adding again would stack a second list.
        if (savedInstanceState == null) {
            goToFragment(Bundle())
        }
    }

    override fun createVariableView() {
        checkPermission("Voucher")
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
        displayIconHomeActionbar()
        setTitleActionBar(getString(R.string.thiet_lap_ma_voucher))
    }

    override fun createVariableNormal() {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return false
    }

    override fun onBackPressed() {
        dismissToast()
        super.onBackPressed()
        // The title is set again after the back step, so it shows the voucher-setting text
        // whichever screen was popped.
        setTitleActionBar(getString(R.string.thiet_lap_ma_voucher))
    }

    override fun goToFragment(bundle: Bundle) {
        handlerMultiUIwh960({
            displayFragment(
                R.id.layoutFragmentOverAll,
                VoucherSettingListV2Fragment::class.java.canonicalName!!,
                bundle
            )
        }, {
            // Here the second name is empty, whereas the add-new and detail calls pass the list
            // screen's name.
            displayMultiFragment(
                R.id.layoutFragmentOverAll, VoucherSettingListV2Fragment::class.java.canonicalName!!,
                "",
                bundle
            )
        })


    }

    override fun goToAddNewFragment() {
        val bundle = Bundle()
        handlerMultiUIwh960({
            displayFragment(
                R.id.layoutFragmentDetail,
                AddNewVoucherFragment::class.java.canonicalName!!,
                bundle
            )
        }, {
            displayMultiFragment(
                R.id.layoutFragmentOverAll, AddNewVoucherFragment::class.java.canonicalName!!,
                VoucherSettingListV2Fragment::class.java.canonicalName!!,
                bundle
            )
        })
    }

    override fun goToVoucherDetailFragment(voucherResult: VoucherResult) {
        dismissToast()
        val bundle = Bundle()
        // The voucher travels as a Serializable under "bundle_object", and the detail screen must
        // read that same key to get it.
        bundle.putSerializable("bundle_object", voucherResult)
        handlerMultiUIwh960({
            displayFragment(
                R.id.layoutFragmentDetail,
                VoucherSettingDetailV2Fragment::class.java.canonicalName!!,
                bundle
            )
        }, {
            displayMultiFragment(
                R.id.layoutFragmentOverAll, VoucherSettingDetailV2Fragment::class.java.canonicalName!!,
                VoucherSettingListV2Fragment::class.java.canonicalName!!,
                bundle
            )
        })



    }

    @Inject
    lateinit var presenter: VoucherSettingV2Presenter

}
