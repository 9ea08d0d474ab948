/*
 * Edits the components of a combo product. The activity injects itself, attaches to
 * ComboMenuPresenter and asks it for the combos. The presenter loads the first combo's components
 * and passes them back through showComponents, which fills the adapter. Quantity edits from the
 * delegate go straight into presenter.components by position, so the save button sends the
 * presenter's list, not the adapter's. Picking another combo name loads its components and
 * replaces the edited list.
 */
package vn.lordarel.cashiers.ui.edit.combomenu

import android.os.Bundle
import android.widget.TextView
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.ComponentsDetail
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.edit.combomenu.adapter.ComboMenuAdapter
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * The components of a combo product, the first or the one chosen at the top: their quantities
 * change with − and + and are saved on the server.
 */
class ComboMenuActivity : BaseActivity(), ComboMenuContract.View {
    @Inject
    lateinit var presenter: ComboMenuPresenter

    @Inject
    lateinit var adapter: ComboMenuAdapter

    override fun createLayout() {
        // Injection has to come first: presenter and adapter are lateinit, and reading them before
        // this throws.
        activityComponent.inject(this)
        presenter.attachView(this)
        setContentView(R.layout.activity_combo_menu)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
    }

    override fun createVariableView() {
        setTitle(R.string.thanh_phan_combo)
        val list = findViewById<BaseRecycleView>(R.id.recycleList)!!
        // The change is written into presenter.components at the same position. This works because
        // show builds both that list and adapter.list from one list in one order.
        list.adapter = adapter.listener { position, componentsDetail -> presenter.components[position] = componentsDetail }
        list.initLinearLayoutManager()
        findViewById<TextView>(R.id.tvComboName)!!.setOnClickListener {
            val combos = presenter.combos
            // The current combo is checked in the dialog. indexOf gives -1, so nothing is checked,
            // while no combo has been loaded yet.
            showDialogSingleChoice(getString(R.string.thanh_phan_combo), combos.map { it.name }, combos.indexOf(presenter.combo), true, getString(R.string.chon)) { index: Int, _: String ->
                dismissDialog()
                // Loading another combo drops unsaved quantity edits, since show replaces
                // presenter.components.
                presenter.loadComponents(combos[index])
            }
        }
        findViewById<TextView>(R.id.btnSave)!!.setOnClickListener { presenter.saveComponents() }
    }

    override fun createVariableNormal() {
        // When a combo is already set on the presenter, this only refreshes the combo list and
        // does not reload the first combo.
        presenter.loadCombos()
    }

    override fun onDestroy() {
        // Detaching also clears the presenter's pending subscriptions, so no late result reaches a
        // destroyed activity.
        presenter.detachView()
        super.onDestroy()
    }

    override fun showComponents(combo: Product, components: List<ComponentsDetail>) {
        findViewById<TextView>(R.id.tvComboName)!!.text = combo.name
        // Copied into a MutableList<Any>, since the adapter's list holds items of any type.
        adapter.list = components.toMutableList<Any>()
    }

    override fun showMessageError(error: Throwable) = showToast(error.getMessageError(this), false, 1)
}
