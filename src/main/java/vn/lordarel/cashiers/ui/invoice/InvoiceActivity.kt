/*
 * Loads the invoices from DataManager on an IO thread and lists each as its code, room name and
 * total in a ListView. Tapping one swaps the list for a RecyclerView whose adapter holds the
 * invoice's order lines followed by the invoice itself. LineDelegate draws each Product, and
 * InvoiceDetailBottomDelegate is the other delegate. Back and the home arrow return from the
 * detail to the list before leaving the screen, and the load is disposed on destroy.
 */
package vn.lordarel.cashiers.ui.invoice

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.Result
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.invoice.adapter.delegates.InvoiceDetailBottomDelegate
import vn.lordarel.cashiers.util.extension.formatQuantity
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashiers.util.extension.numberFormat
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * The server's invoices; a tapped one shows its lines, then its totals.
 */
class InvoiceActivity : BaseActivity() {
    @Inject
    lateinit var dataManager: DataManager

    /**
     * One adapter serves every invoice; setList replaces its items each time one is opened.
     */
    private val detail = BaseRecycleAdapter()
    private val mDisposables = CompositeDisposable()

    override fun createLayout() {
        activityComponent.inject(this)
        setContentView(R.layout.activity_invoice)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {}

    override fun createVariableView() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
        displayIconHomeActionbar()
        setTitleActionBar(getString(R.string.hoa_don))
        findViewById<RecyclerView>(R.id.recyclerInvoiceDetail)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = detail.addDelegates(LineDelegate(), InvoiceDetailBottomDelegate(this@InvoiceActivity, preferencesHelper))
        }
    }

    override fun createVariableNormal() {
        // Errors end in a toast, and the list is left as it was.
        mDisposables.add(dataManager.invoices.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onError = { showToast(it.getMessageError(this), false, 1) },
            onNext = { invoices ->
                findViewById<ListView>(R.id.listInvoice)!!.apply {
                    // Rows are mapped in order, so a row's index is its invoice's index, which the
                    // click handler relies on.
                    adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, invoices.map { "${it.code}  ${it.roomName}  ${it.totalDisplay}" })
                    setOnItemClickListener { _, _, index, _ -> showDetail(invoices[index]) }
                }
            }))
    }

    private fun showDetail(invoice: Result?) {
        // The invoice itself follows its lines, so its totals row comes last.
        invoice?.let { detail.setList(it.orderDetails + it) }
        // A null invoice means back to the list: the list is shown, the detail hidden and the
        // title reset.
        findViewById<View>(R.id.listInvoice)!!.visibility = if (invoice == null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.recyclerInvoiceDetail)!!.visibility = if (invoice == null) View.GONE else View.VISIBLE
        setTitleActionBar(invoice?.code ?: getString(R.string.hoa_don))
    }

    override fun onBackPressed() {
        // The detail's visibility is the only record of which view is open.
        if (findViewById<View>(R.id.recyclerInvoiceDetail)!!.visibility == View.VISIBLE) showDetail(null) else super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != android.R.id.home) return super.onOptionsItemSelected(item)
        // The home arrow behaves as back, so from a detail it returns to the list first.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        // Disposing the load stops its callbacks from touching a destroyed screen.
        mDisposables.clear()
        super.onDestroy()
    }

    /** A line of the invoice: its name and quantity, its amount. */
    private inner class LineDelegate : AdapterDelegate<List<Any>>() {
        override fun isForViewType(items: List<Any>, position: Int): Boolean = items[position] is Product

        override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.layout_item_simple_1, parent, false)) {}

        override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
            val line = items[position] as Product
            holder.itemView.findViewById<TextView>(R.id.nameItem).text = "${line.name} x ${line.quantity.formatQuantity()}"
            // The amount is price times quantity, so 25000 x 2 gives 50000 before formatting.
            holder.itemView.findViewById<TextView>(R.id.priceItem).text = (line.price * line.quantity).numberFormat()
        }
    }
}
