/*
 * Lowers an order stock line's quantity by one on a tap, writes the new value into the row's
 * quantity field, and passes the row position and line to the delegate's editQuantity.
 */
package vn.lordarel.cashiers.ui.orderstockv2.adapter.delegate

import android.view.View
import android.widget.EditText
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.OrderStockListDetailResult
import vn.lordarel.cashiers.util.extension.formatQuantity

internal class DecreaseQuantityClickListener(private val result: OrderStockListDetailResult, private val holder: OrderStockDetailDelegate.ViewHolder):
    View.OnClickListener {

    override fun onClick(v: View?) {
       // A quantity of 1 or less is kept as it is, so 2.5 becomes 1.5 but 1.0 stays 1.0.
       result.quantity = if (result.quantity > 1) result.quantity - 1 else result.quantity
       result.product.quantity = if (result.product.quantity > 1) result.product.quantity - 1 else result.product.quantity
       holder.view.findViewById<EditText>(R.id.edt_Quantity).setText(result.quantity.formatQuantity())
       holder.delegate.editQuantity(holder.adapterPosition,result)
    }

}
