/*
 * Binds each OrderStockListDetailResult to a row with its name, quantity and price. The buttons
 * are looked up on each bind and their listeners replaced, so a recycled row always acts on the
 * line it now shows. Clicks go to listener classes built with the line and this ViewHolder. The
 * price button opens an AlertDialog, and a number applied there reaches EditPriceListener.
 */
package vn.lordarel.cashiers.ui.orderstockv2.adapter.delegate

import android.app.Activity
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.OrderStockListDetailResult
import vn.lordarel.cashiers.util.extension.convertTextDecimalToDouble
import vn.lordarel.cashiers.util.extension.formatPriceTimeDescription
import vn.lordarel.cashiers.util.extension.formatQuantity

/**
 * The lines of a stock purchase. Editable lines take + / −, a price typed in, and delete, and tell
 * the screen through editQuantity, editPrice and deleteItem.
 */
class OrderStockDetailDelegate(
    private val mActivity: Activity,
    private val editable: Boolean,
    val editQuantity: (Int, OrderStockListDetailResult) -> Unit = { _, _ -> },
    val editPrice: (Int, OrderStockListDetailResult) -> Unit = { _, _ -> },
    val deleteItem: (Int, OrderStockListDetailResult) -> Unit = { _, _ -> }
) : AdapterDelegate<List<Any>>() {

    // Only OrderStockListDetailResult items are claimed.
    override fun isForViewType(items: List<Any>, position: Int): Boolean = items[position] is OrderStockListDetailResult

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        ViewHolder(mActivity.layoutInflater.inflate(R.layout.item_order_stock_detail, parent, false))

    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        (holder as ViewHolder).bind(items[position] as OrderStockListDetailResult)
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Gives code holding a ViewHolder a way to reach the outer delegate and its callbacks.
         */
        val delegate = this@OrderStockDetailDelegate

        fun bind(result: OrderStockListDetailResult) {
            view.findViewById<TextView>(R.id.tvProductName).text = result.product.name
            view.findViewById<EditText>(R.id.edt_Quantity).setText(result.quantity.formatQuantity())
            // Order matters: indexes 0 to 3 are decrease, increase, delete and price, and the
            // lines below rely on them.
            val buttons = listOf(R.id.btnDecrease, R.id.btnIncrease, R.id.btnDelete, R.id.btnPrice).map { view.findViewById<View>(it) }
            buttons.forEach { it.isEnabled = editable }
            // Only the first three are hidden when not editable. The price button stays visible
            // but disabled, so the price can still be read.
            buttons.take(3).forEach { it.visibility = if (editable) View.VISIBLE else View.GONE }
            buttons[0].setOnClickListener(DecreaseQuantityClickListener(result, this))
            buttons[1].setOnClickListener(IncreaseQuantityClickListener(result, this))
            buttons[2].setOnClickListener(DeleteItemClickListener(result, this))
            (buttons[3] as Button).text = result.price.formatPriceTimeDescription()
            // Clicks reach this only when editable, since the button was disabled above otherwise.
            buttons[3].setOnClickListener { showDialogPrice(result.price, EditPriceListener(result, this)) }
        }
    }

    // Builds the dialog's input in code. The typed text is parsed with convertTextDecimalToDouble
    // and passed to action only on the apply button; cancel does nothing.
    private fun showDialogPrice(price: Double, action: (Double) -> Unit) {
        val input = EditText(mActivity).apply {
            // Gives the input an id, which the view system needs to save and restore its text.
            id = android.R.id.edit
            // Decimal number keyboard without the signed flag, so a minus sign cannot be typed
            // through it.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            // Prefilled with formatQuantity, as the quantity field is, not with
            // formatPriceTimeDescription used on the button.
            setText(price.formatQuantity())
        }
        AlertDialog.Builder(mActivity).setTitle(R.string.gia_nhap).setView(input)
            .setPositiveButton(R.string.ap_dung) { _, _ -> action(input.text.toString().convertTextDecimalToDouble()) }
            .setNegativeButton(R.string.huy, null)
            .show()
    }
}
