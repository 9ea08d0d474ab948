/*
 * Handles taps on a combo component row's plus button. It adds one to quantityLargeUnit when the
 * product uses its large unit and to quantity otherwise, with no upper limit.
 */
package vn.lordarel.cashiers.ui.edit.combomenu.adapter.delegate

import android.view.View
import android.widget.EditText
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.ComponentsDetail
import vn.lordarel.cashiers.util.extension.formatPriceTimeDescription

internal class IncreaseQuantityListener(
  private val componentsDetail: ComponentsDetail,
  private val holder: ComboMenuDelegate.ViewHolder
) : View.OnClickListener {
  override fun onClick(v: View?) {
    if (componentsDetail.product.isLargeUnit) {
      componentsDetail.quantityLargeUnit += 1
      holder.view.findViewById<EditText>(R.id.edtQuantity)
        .setText(componentsDetail.quantityLargeUnit.formatPriceTimeDescription())
    } else {
      componentsDetail.quantity += 1
      holder.view.findViewById<EditText>(R.id.edtQuantity)
        .setText(componentsDetail.quantity.formatPriceTimeDescription())
    }
    // Passes the changed ComponentsDetail, the same object the row holds, along with the holder's
    // current adapter position.
    holder.delegate.editQuantity.invoke(holder.adapterPosition, componentsDetail)
  }
}
