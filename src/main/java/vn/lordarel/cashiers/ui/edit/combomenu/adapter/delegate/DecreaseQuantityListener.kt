/*
 * Handles taps on a combo component row's minus button. It lowers the quantity by one in the unit
 * the product uses, shows the new value in the quantity field and reports the change through the
 * delegate's editQuantity callback.
 */
package vn.lordarel.cashiers.ui.edit.combomenu.adapter.delegate

import android.view.View
import android.widget.EditText
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.ComponentsDetail
import vn.lordarel.cashiers.util.extension.formatPriceTimeDescription

internal class DecreaseQuantityListener(
  private val componentsDetail: ComponentsDetail,
  private val holder: ComboMenuDelegate.ViewHolder
) : View.OnClickListener {
  override fun onClick(v: View?) {
    // Nothing changes unless quantity and quantityLargeUnit both differ from exactly 1.0,
    // whichever unit is in use. For example, quantity 3.0 with quantityLargeUnit 1.0 ignores the
    // tap.
    if (componentsDetail.quantity != 1.0 && componentsDetail.quantityLargeUnit != 1.0) {
      if (componentsDetail.product.isLargeUnit) {
        componentsDetail.quantityLargeUnit -= 1
        holder.view.findViewById<EditText>(R.id.edtQuantity)
          .setText(componentsDetail.quantityLargeUnit.formatPriceTimeDescription())
      } else {
        componentsDetail.quantity -= 1
        holder.view.findViewById<EditText>(R.id.edtQuantity)
          .setText(componentsDetail.quantity.formatPriceTimeDescription())
      }
      holder.delegate.editQuantity.invoke(holder.adapterPosition, componentsDetail)
    }
  }
}
