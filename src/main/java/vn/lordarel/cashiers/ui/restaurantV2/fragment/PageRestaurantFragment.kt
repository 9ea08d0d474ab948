/*
 * Shows and edits the lines of the RestaurantV2Activity's current order,
 * parent.serverEvents?.jsonContent. Each change is made in place on that object and then
 * parent.saveOrder() is called. A tap on a row goes through MenuConfirmedAdapterDelegate to
 * askQuantity, then to changeQuantity. The list itself is redrawn only by showOrder, which runs in
 * createVariableNormal and whenever it is called again.
 */
package vn.lordarel.cashiers.ui.restaurantV2.fragment

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.restaurantV2.RestaurantV2Activity
import vn.lordarel.cashiers.ui.servedV2.adapter.delegate.MenuConfirmedAdapterDelegate
import vn.lordarel.cashiers.util.extension.formatQuantity
import vn.lordarel.cashiers.util.extension.numberFormat
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * The lines of the table's order. A tap on a line asks its new quantity; taking back some of what
 * the kitchen already has prints a cancel ticket and keeps a room history with the note.
 */
class PageRestaurantFragment : BaseFragment() {
    /**
     * The delegate is added in withDelegate rather than here, because it needs requireActivity(),
     * which throws until the fragment is attached.
     */
    private val adapter = object : BaseRecycleAdapter() {
        fun withDelegate() = apply { delegateManager.addDelegate(MenuConfirmedAdapterDelegate(requireActivity()) { _, product -> askQuantity(product) }) }
    }

    /**
     * The host must be a RestaurantV2Activity, or this cast throws.
     */
    private val parent: RestaurantV2Activity
        get() = requireActivity() as RestaurantV2Activity

    override fun createVariableStart(bundle: Bundle) {
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_page_restaurant, container, false)

    override fun createVariableView(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.recycleMenuConfirmed).run {
            layoutManager = LinearLayoutManager(context)
            adapter = this@PageRestaurantFragment.adapter.withDelegate()
        }
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
        showOrder()
    }

    override fun createVariableReload(bundle: Bundle) {
    }

    /** Shows the parent's order as it is now. */
    fun showOrder() {
        // Without a view, for example after it is destroyed, the call does nothing.
        val view = view ?: return
        val jsonContent = parent.serverEvents?.jsonContent
        // With no current order the list is empty, so tvEmpty shows and the total reads 0.
        adapter.list = jsonContent?.orderDetails.orEmpty().toMutableList<Any>()
        view.findViewById<View>(R.id.tvEmpty).visibility = if (adapter.list.isEmpty()) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.tvTotal).text = getString(R.string.tong_cong_ff1s, (jsonContent?.total ?: 0.0).numberFormat())
        view.findViewById<TextView>(R.id.tvPartner).run {
            val partner = jsonContent?.partner
            visibility = if (partner == null) View.GONE else View.VISIBLE
            // When partner is null the row is hidden and its text is null. Otherwise jsonContent
            // is known to be non-null, so the discount ratio can be read from it.
            text = partner?.let { getString(R.string.khach_hang_ff2s, it.name, jsonContent.discountRatio.numberFormat()) }
        }
    }

    /**
     * Adds the product to the order (priced by the order's price book), or its quantity to the
     * line of the same product; a line sold by time is always a line of its own.
     */
    fun addOrUpdateMenuConfirmed(product: Product) {
        // This is read before orderOrNew() is called, so it tells whether an order existed before
        // this call.
        val isNew = parent.serverEvents == null
        val jsonContent = parent.orderOrNew().jsonContent
        // A line merges only when its id matches the product's and neither one is a timer line. A
        // line of 2 plus a product of 1 becomes 3. Otherwise a new list holding the product itself
        // is assigned. The order is saved, and paymentSendMessage goes out only for an order that
        // did not exist before.
        val add = {
            val line = jsonContent.orderDetails.firstOrNull { !it.isTimer && !product.isTimer && it.id == product.id }
            if (line != null) line.quantity += product.quantity else jsonContent.orderDetails = jsonContent.orderDetails + product
            parent.saveOrder()
            if (isNew) parent.presenter.paymentSendMessage(jsonContent, null)
        }
        // With a price book id above 0, add runs as the callback of productPrice, which gets the
        // id as a string. Otherwise add runs at once.
        if (jsonContent.safePriceBookId > 0) parent.presenter.productPrice(jsonContent.safePriceBookId.toString(), product, add) else add()
    }

    private fun askQuantity(product: Product) {
        val context = requireContext()
        val quantity = EditText(context).apply {
            // The field allows decimals and starts with the line's current quantity.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = getString(R.string.so_luong)
            setText(product.quantity.formatQuantity())
        }
        val note = EditText(context).apply { hint = getString(R.string.ghi_chu) }
        AlertDialog.Builder(context)
            .setTitle(product.name)
            .setView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(quantity)
                addView(note)
            })
            .setPositiveButton(R.string.chon) { _, _ ->
                quantity.text.toString().toDoubleOrNull()?.let { changeQuantity(product, it, note.text.toString()) }
            }
            .setNegativeButton(R.string.dong, null)
            .show()
    }

    /**
     * Sets the line's quantity; a line at 0 leaves the order.
     */
    fun changeQuantity(product: Product, quantity: Double, note: String) {
        // With no current order the call returns before anything is changed, quantity included.
        val serverEvents = parent.serverEvents ?: return
        val jsonContent = serverEvents.jsonContent
        // The copy keeps the old quantity and processed value before the line is changed in place.
        val old = product.copy()
        product.quantity = quantity
        // This runs only when the new quantity falls below what was already processed. With
        // processed 3 and a new quantity of 1, a cancel ticket prints and the history records 2.
        // Raising the quantity to 5 does neither.
        if (old.processed > quantity) {
            parent.presenter.handlerDataPrintCancelOrder(jsonContent, note, old, product)
            parent.presenter.pushRoomHistory(jsonContent, old.processed - quantity, note, product)
        }
        // Removes the first element equal to product; the history has already been written above.
        if (quantity <= 0) jsonContent.orderDetails = jsonContent.orderDetails - product
        parent.saveOrder()
    }
}
