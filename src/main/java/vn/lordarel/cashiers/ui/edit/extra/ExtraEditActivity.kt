/*
 * Hosts two fragments, the extras list and the extra editor, and connects them: the list calls
 * showExtraDetail and setProductExtra, which forward to the detail fragment, and the detail's
 * listeners use the permission checks and dialogs here. The activity attaches ExtraEditPresenter,
 * loads extras at start and sends the presenter's list to the list fragment. Both fragments are
 * added only on a fresh start. After recreation the fragment manager restores them, and the
 * lookups by container id find them again.
 */
package vn.lordarel.cashiers.ui.edit.extra

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.Extra
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.edit.extra.detail.ExtraEditDetailFragment
import vn.lordarel.cashiers.ui.edit.extra.overall.ExtraEditOverallFragment
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * The shop's extras (toppings): their list above, the one being edited below. Changes need the
 * user's right to create or to update products.
 */
class ExtraEditActivity : BaseActivity(), ExtraEditContract.View {
    @Inject
    lateinit var presenter: ExtraEditPresenter

    @Inject
    lateinit var dataManager: DataManager

    /**
     * These are getters, so hasPermission is asked on every check rather than once.
     */
    val createPermission get() = dataManager.hasPermission("Product_Create")
    val updatePermission get() = dataManager.hasPermission("Product_Update")
    /**
     * The cast throws if the detail container holds no ExtraEditDetailFragment.
     */
    private val detail get() = supportFragmentManager.findFragmentById(R.id.layoutFragmentDetail) as ExtraEditDetailFragment

    override fun createLayout() {
        activityComponent.inject(this)
        presenter.attachView(this)
        setContentView(R.layout.activity_extra_edit)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
        // With saved state, the fragments already exist, and adding them again would stack
        // duplicates.
        if (savedInstanceState == null) {
            displayFragment(R.id.layoutFragmentOverAll, ExtraEditOverallFragment::class.java.canonicalName!!, Bundle())
            displayFragment(R.id.layoutFragmentDetail, ExtraEditDetailFragment::class.java.canonicalName!!, Bundle())
        }
    }

    override fun createVariableView() {
        setTitle(R.string.mon_them)
    }

    override fun createVariableNormal() {
        presenter.loadExtras()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * The list fragment is found by container id on each call, so it must already be added when
     * the presenter's result arrives.
     */
    override fun showExtras(extras: List<Extra>) {
        (supportFragmentManager.findFragmentById(R.id.layoutFragmentOverAll) as ExtraEditOverallFragment).showExtras(extras)
    }

    fun showExtraDetail(extra: Extra) = detail.showExtra(extra)

    /** The chosen product goes to the extra being edited. */
    fun setProductExtra(product: Product) = detail.setProduct(product)

    fun showMessageInputExtraEditName() = showToast(R.string.vui_long_nhap_ten_va_hang_hoa_mon_them, false, 4)

    /** The action gets whether the user agreed. */
    fun showDialogConfirmDelete(action: (Boolean) -> Unit) {
        // Closing the dialog without a button, for example with back or a tap outside, calls
        // neither listener, so action is not called at all.
        AlertDialog.Builder(this).setMessage(R.string.ban_co_chac_muon_xoa)
            .setPositiveButton(R.string.dong_y) { _, _ -> action(true) }
            .setNegativeButton(R.string.huy) { _, _ -> action(false) }
            .show()
    }

    /** One of the products on the device, the one at position checked first. */
    fun showDialogChooseProductExtra(position: Int, action: (Product) -> Unit) {
        // Products are read from the local database on every call, and the row at position is
        // checked in the dialog.
        val products = dataManager.allProductFromDb
        showDialogSingleChoice(getString(R.string.chon_hang_hoa), products.map { it.name }, position, true, getString(R.string.chon)) { index: Int, _: String ->
            dismissDialog()
            // The index points into the same list whose names were shown, so it picks the matching
            // product.
            action(products[index])
        }
    }

    override fun showMessageError(error: Throwable) = showToast(error.getMessageError(this), false, 1)
}
