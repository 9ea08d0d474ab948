/*
 * Raises an order stock line's quantity and its product's quantity by one on a tap, shows the new
 * line quantity in the row, and reports the change through the delegate's editQuantity.
 */
package vn.lordarel.cashiers.ui.orderstockv2.adapter.delegate

import android.view.View
import android.widget.EditText
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.OrderStockListDetailResult
import vn.lordarel.cashiers.util.extension.formatQuantity

internal class IncreaseQuantityClickListener(private val result: OrderStockListDetailResult, private val holder: OrderStockDetailDelegate.ViewHolder):
    View.OnClickListener {

    override fun onClick(v: View?) {
        // No upper limit is applied, so 2.5 becomes 3.5.
        result.quantity += 1.0
        result.product.quantity += 1.0
        holder.view.findViewById<EditText>(R.id.edt_Quantity).setText(result.quantity.formatQuantity())
        holder.delegate.editQuantity(holder.adapterPosition,result)
    }

}
