package vn.lordarel.cashiers.ui.edit.orderstockeditv2

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.model.OrderStockListDetailResult
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.edit.orderstockeditv2.adapter.SupplierFilterAdapter
import vn.lordarel.cashiers.ui.orderstockv2.OrderStockActivity
import vn.lordarel.cashiers.ui.orderstockv2.adapter.OrderStockDetailAdapter
import vn.lordarel.cashiers.ui.orderstockv2.adapter.delegate.OrderStockDetailDelegate
import vn.lordarel.cashiers.util.extension.formatPriceTimeDescription
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * A new stock purchase: its supplier, its lines (+ / −, price, delete), saved to the server.
 */
class OrderStockEditActivity : BaseActivity(), OrderStockEditContract.View {
    @Inject
    lateinit var presenter: OrderStockEditPresenter

    private lateinit var order: OrderStockResult

    private val linesAdapter: OrderStockDetailAdapter by lazy {
        OrderStockDetailAdapter(OrderStockDetailDelegate(this, true,
            editQuantity = { _, _ -> showTotal() },
            editPrice = { position, _ ->
                linesAdapter.notifyItemChanged(position)
                showTotal()
            },
            deleteItem = { position, _ ->
                linesAdapter.list.removeAt(position)
                linesAdapter.notifyItemRemoved(position)
                showTotal()
            }))
    }

    override fun createLayout() {
        activityComponent.inject(this)
        presenter.attachView(this)
        setContentView(R.layout.activity_order_stock_edit)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
        order = intent.getSerializableExtra(OrderStockActivity.BUNDLE_ORDER_STOCK) as OrderStockResult
    }

    override fun createVariableView() {
        findViewById<BaseRecycleView>(R.id.recycleList)!!.apply {
            setAdapter(linesAdapter)
            initLinearLayoutManager(RecyclerView.VERTICAL)
        }
        findViewById<Button>(R.id.btnSupplier)!!.setOnClickListener { showDialogSupplier() }
        findViewById<Button>(R.id.btnAddProduct)!!.setOnClickListener { showDialogProduct() }
        findViewById<Button>(R.id.btnSave)!!.setOnClickListener {
            presenter.saveOrderStock(order, linesAdapter.getList().filterIsInstance<OrderStockListDetailResult>())
        }
    }

    override fun createVariableNormal() {
        showTotal()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    private fun showTotal() {
        val total = linesAdapter.getList().filterIsInstance<OrderStockListDetailResult>().sumOf { it.quantity * it.price }
        findViewById<TextView>(R.id.tvTotal)!!.text = getString(R.string.tong_cong_ff1s, total.formatPriceTimeDescription())
    }

    /** The synced products; the one picked comes in as a line of 1 at its purchase price. */
    private fun showDialogProduct() {
        val products = presenter.getProducts()
        showDialogSingleChoice(getString(R.string.them_hang_hoa), products.map { it.name }, -1, true, getString(R.string.chon)) { index: Int, _: String ->
            val product = products[index].apply { quantity = 1.0 }
            linesAdapter.insertItem(linesAdapter.itemCount, OrderStockListDetailResult(product, 1.0, product.cost))
            showTotal()
        }
    }

    /** The suppliers whose code, name or phone holds the text typed. */
    private fun showDialogSupplier() {
        val dialog = MaterialDialog(this).customView(R.layout.popup_search_supplier_filter, noVerticalPadding = true)
        val supplierAdapter = SupplierFilterAdapter(this).setAdapter { supplier ->
            dialog.dismiss()
            order.partnerId = supplier.ID
            order.partner = Partner(id = supplier.ID, name = supplier.Name)
            findViewById<Button>(R.id.btnSupplier)!!.text = supplier.Name
        }
        dialog.findViewById<View>(R.id.addNewPartner).visibility = View.GONE
        dialog.findViewById<View>(R.id.btnClose).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<BaseRecycleView>(R.id.recycleList).apply {
            setAdapter(supplierAdapter)
            initLinearLayoutManager(RecyclerView.VERTICAL)
        }
        val search = { text: String -> presenter.loadSupplierList(text) { supplierAdapter.setList(it) } }
        dialog.findViewById<EditText>(R.id.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(text: Editable?) = search(text.toString())
        })
        search("")
        setMaterialDialog(dialog)
        dialog.show()
    }

    override fun showSaved(order: OrderStockResult) {
        showToast(R.string.them_moi_thanh_cong, false, 2)
        bus.post(BusEvent.ActionReload())
        finish()
    }

    override fun showError(message: String) {
        showToast(message, false, 1)
    }
}
