/*
 * Binds ComponentsDetail items in a recycler list. It takes only positions that hold a
 * ComponentsDetail. Each row shows the product name with its current unit and the quantity counted
 * in that unit. The − and + buttons get fresh listeners on every bind, built from that row's
 * component and holder.
 */
package vn.lordarel.cashiers.ui.edit.combomenu.adapter.delegate

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.ComponentsDetail
import vn.lordarel.cashiers.util.extension.formatPriceTimeDescription

/**
 * A component of a combo: product, unit, and quantity with − and +; editQuantity gets each change.
 */
class ComboMenuDelegate(private val mActivity: Activity, val editQuantity: (Int, ComponentsDetail) -> Unit) : AdapterDelegate<List<Any>>() {
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        ViewHolder(mActivity.layoutInflater.inflate(R.layout.item_combo_component, parent, false), this)

    /**
     * The list is typed List<Any>, so this check is what routes components to this delegate.
     */
    override fun isForViewType(items: List<Any>, position: Int) = items[position] is ComponentsDetail

    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        val componentsDetail = items[position] as ComponentsDetail
        val product = componentsDetail.product
        val view = (holder as ViewHolder).view
        // Example: a product named Coffee with unit Cup shows as "Coffee (Cup)".
        view.findViewById<TextView>(R.id.tvName)!!.text = "${product.name} (${product.currentUnitString()})"
        view.findViewById<EditText>(R.id.edtQuantity)!!.setText(
            (if (product.isLargeUnit) componentsDetail.quantityLargeUnit else componentsDetail.quantity).formatPriceTimeDescription()
        )
        // Listeners are replaced on every bind because a recycled holder may show a different
        // component. Each listener gets this bind's componentsDetail and holder.
        view.findViewById<View>(R.id.btnIncrease)!!.setOnClickListener(IncreaseQuantityListener(componentsDetail, holder))
        view.findViewById<View>(R.id.btnDecrease)!!.setOnClickListener(DecreaseQuantityListener(componentsDetail, holder))
    }

    /**
     * Keeps the inflated view and this delegate together with the holder.
     */
    class ViewHolder(val view: View, val delegate: ComboMenuDelegate) : RecyclerView.ViewHolder(view)
}
