/*
 * Builds a new stock purchase from the OrderStockResult passed in the intent. The supplier button
 * loads suppliers through the presenter and writes the choice into that order. The add button
 * appends a product line, and save sends the order with every OrderStockListDetailResult in the
 * list. The adapter's list holds the only copy of the lines. On success the activity posts a
 * reload event on the bus and closes; errors come back as a message toast.
 */
package vn.lordarel.cashiers.ui.edit.orderstockeditv2

import android.os.Bundle
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.model.OrderStockListDetailResult
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.data.model.SupplierResult
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.orderstockv2.OrderStockActivity
import vn.lordarel.cashiers.ui.orderstockv2.adapter.OrderStockDetailAdapter
import vn.lordarel.cashiers.ui.orderstockv2.adapter.delegate.OrderStockDetailDelegate
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * A new stock purchase: its supplier, its lines (+ / −, price, delete), saved to the server.
 */
class OrderStockEditActivity : BaseActivity(), OrderStockEditContract.View {
    @Inject
    lateinit var presenter: OrderStockEditPresenter

    /**
     * Set in createVariableStart from the intent, and reading it before that throws.
     */
    private lateinit var order: OrderStockResult

    /**
     * Lazy because its callbacks refer to linesAdapter itself; they run only later, when a row is
     * edited or deleted.
     */
    private val linesAdapter: OrderStockDetailAdapter by lazy {
        OrderStockDetailAdapter(OrderStockDetailDelegate(this, true,
            editPrice = { position, _ -> linesAdapter.notifyItemChanged(position) },
            deleteItem = { position, _ ->
                linesAdapter.list.removeAt(position)
                linesAdapter.notifyItemRemoved(position)
            }))
    }

    override fun createLayout() {
        activityComponent.inject(this)
        presenter.attachView(this)
        setContentView(R.layout.activity_order_stock_edit)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
        // A missing extra, or one of another type, makes this cast throw.
        order = intent.getSerializableExtra(OrderStockActivity.BUNDLE_ORDER_STOCK) as OrderStockResult
    }

    override fun createVariableView() {
        findViewById<BaseRecycleView>(R.id.recycleList)!!.apply {
            setAdapter(linesAdapter)
            initLinearLayoutManager(RecyclerView.VERTICAL)
        }
        findViewById<Button>(R.id.btnSupplier)!!.setOnClickListener { presenter.loadSupplierList() }
        findViewById<Button>(R.id.btnAddProduct)!!.setOnClickListener { showDialogProduct() }
        findViewById<Button>(R.id.btnSave)!!.setOnClickListener {
            // filterIsInstance keeps only line items and skips anything else the list may hold.
            presenter.saveOrderStock(order, linesAdapter.getList().filterIsInstance<OrderStockListDetailResult>())
        }
    }

    override fun createVariableNormal() {
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /** The synced products; the one picked comes in as a line of 1 at its purchase price. */
    private fun showDialogProduct() {
        // Products are read each time the dialog opens, and -1 leaves no row checked.
        val products = presenter.getProducts()
        showDialogSingleChoice(getString(R.string.them_hang_hoa), products.map { it.name }, -1, true, getString(R.string.chon)) { index: Int, _: String ->
            val product = products[index].apply { quantity = 1.0 }
            // Appended at itemCount, which is the end, with quantity 1 and the product's cost as
            // its price. apply also sets quantity to 1 on the product object from getProducts.
            linesAdapter.insertItem(linesAdapter.itemCount, OrderStockListDetailResult(product, 1.0, product.cost))
        }
    }

    override fun showSuppliers(suppliers: List<SupplierResult>) {
        showDialogSingleChoice(getString(R.string.nha_cung_cap), suppliers.map { it.Name }, -1, true, getString(R.string.chon)) { index: Int, name: String ->
            order.partnerId = suppliers[index].ID
            order.partner = Partner(id = order.partnerId, name = name)
            findViewById<Button>(R.id.btnSupplier)!!.text = name
        }
    }

    override fun showSaved(order: OrderStockResult) {
        showToast(R.string.them_moi_thanh_cong, false, 2)
        // The reload event is posted before finish, so the screen underneath can refresh.
        bus.post(BusEvent.ActionReload())
        finish()
    }

    override fun showError(message: String) {
        showToast(message, false, 1)
    }
}
