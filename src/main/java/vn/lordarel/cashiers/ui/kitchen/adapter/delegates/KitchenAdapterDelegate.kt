/*
 * Renders Product entries of a kitchen order list as rows and sends their taps to callbacks.
 * isForViewType claims Product items and onCreateViewHolder inflates the row. onBindViewHolder
 * hands the product to the holder's bin, which sets the click listeners and fills in name, unit,
 * description, quantity, room and elapsed time from the product and the KitchenPlus attached to
 * it.
 */
package vn.lordarel.cashiers.ui.kitchen.adapter.delegates

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import java.util.Date
import kotlinx.android.synthetic.main.item_kitchen_product.view.*
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.KitchenPlus
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.util.extension.DateTimeUtils
import vn.lordarel.cashiers.util.extension.formatQuantity

class KitchenAdapterDelegate(private val mActivity: Activity,val clickItem: (KitchenPlus, Product) -> Unit,
  val clickDone: (KitchenPlus, Product) -> Unit,
  val clickDoneAll: (KitchenPlus, Product) -> Unit) : AdapterDelegate<List<*>>() {
    private val mInflater: LayoutInflater = mActivity.layoutInflater

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.item_kitchen_product, parent, false))
    }

    /**
     * Items of any other type at this position are left to other delegates held by the manager.
     */
    override fun isForViewType(items: List<*>, position: Int): Boolean {
        return items[position] is Product
    }

    override fun onBindViewHolder(
        items: List<*>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) {
        (holder as ViewHolder).bin(items[position] as Product)
    }

    /**
     * Declared inner so the binding code can reach the three callbacks and mActivity.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Selected state is set once per holder in init rather than on every bind, since it stays
         * set when the row is recycled.
         */
        init {
            itemView.productNameView.isSelected = true
            itemView.descriptionView.isSelected = true
        }

        fun bin(product: Product) {
            // Listeners are reassigned on every bind so that a recycled holder reports the product
            // it now shows, not one it showed earlier.
            view.setOnClickListener {
                clickItem.invoke(product.any as KitchenPlus, product)
            }
            itemView.btnDone.setOnClickListener {
                clickDone.invoke(product.any as KitchenPlus, product)
            }
            itemView.btnDoneAll.setOnClickListener {
                clickDoneAll.invoke(product.any as KitchenPlus, product)
            }

            itemView.productNameView.text = product.name
            // The if-expression writes the unit text as a side effect in its visible branch, then
            // yields the visibility value.
            itemView.unitView.visibility = if (product.currentUnitString().isNotEmpty()) {
                itemView.unitView.text = product.currentUnitString()
                View.VISIBLE
            } else {
                View.GONE
            }
            if (product.description.isNullOrEmpty()) {
                itemView.descriptionView.visibility = View.GONE
            } else {
                itemView.descriptionView.text = product.description
                itemView.descriptionView.visibility = View.VISIBLE
            }

            if (product.any != null && product.any is KitchenPlus) {
                itemView.countView.text = (product.any as KitchenPlus).quantity.formatQuantity()
                itemView.tvTableName.text = (product.any as KitchenPlus).roomName
                val dateOfOrder = (product.any as KitchenPlus).date
                val currentDate = Date()
                // Elapsed time is shown only for orders up to one second ahead of now
                currentDate.seconds = currentDate.seconds + 1
                if (dateOfOrder.before(currentDate)) {
                    itemView.tvTime.text = DateTimeUtils.getDifferenceDate(
                        dateOfOrder,
                        currentDate,
                        mActivity.resources
                    )
                } else {
                    // Cleared so that a recycled row does not keep the previous order's time.
                    itemView.tvTime.text = ""
                }
            } else {
                // With no KitchenPlus attached, all three fields are blanked so a recycled row
                // shows no stale values.
                itemView.countView.text = ""
                itemView.tvTableName.text = ""
                itemView.tvTime.text = ""
            }
        }
    }
}
