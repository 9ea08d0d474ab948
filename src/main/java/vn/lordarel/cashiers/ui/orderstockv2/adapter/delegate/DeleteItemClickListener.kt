/*
 * On a tap, asks the row's delegate to delete this order stock line at the row's current adapter
 * position.
 */
package vn.lordarel.cashiers.ui.orderstockv2.adapter.delegate

import android.view.View
import vn.lordarel.cashiers.data.model.OrderStockListDetailResult

internal class DeleteItemClickListener(private val result: OrderStockListDetailResult, private val holder: OrderStockDetailDelegate.ViewHolder):
    View.OnClickListener {

    override fun onClick(v: View?) {
        // A negative position means the row is no longer bound, so the tap is dropped.
        if (holder.adapterPosition >= 0) {
            holder.delegate.deleteItem(holder.adapterPosition,result)
        }
    }

}
