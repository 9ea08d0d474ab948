/*
 * Binds the Product rows of a table's order: name, an optional description, quantity and price.
 * Clicks are handled by a MenuConfirmedClickListener, built on each bind from the product and the
 * holder. The holder gives access to this delegate and forwards returnClick to the callback passed
 * in.
 */
package vn.lordarel.cashiers.ui.servedV2.adapter.delegate

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.util.extension.formatQuantity
import vn.lordarel.cashiers.util.extension.numberFormat

/**
 * A line of a table's order; a tap on it goes to returnClick, except on a line sold by time.
 */
class MenuConfirmedAdapterDelegate(
    val mActivity: Activity,
    private val returnClick: (position: Int, product: Product) -> Unit
) : AdapterDelegate<List<Any>>() {

    override fun isForViewType(items: List<Any>, position: Int): Boolean = items[position] is Product

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        ViewHolder(mActivity.layoutInflater.inflate(R.layout.item_menu_confirmed, parent, false))

    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        val product = items[position] as Product
        (holder as ViewHolder).itemView.run {
            findViewById<TextView>(R.id.tvName).text = product.name
            findViewById<TextView>(R.id.tvDescription).run {
                text = product.description
                // A null or blank description hides its line.
                visibility = if (product.description.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            findViewById<TextView>(R.id.tvQuantity).text = product.quantity.formatQuantity()
            findViewById<TextView>(R.id.tvPrice).text = product.price.numberFormat()
            // A new listener is set on every bind, which replaces the one a recycled view still
            // carries.
            setOnClickListener(MenuConfirmedClickListener(product, holder))
        }
    }

    /**
     * Declared inner so that it can reach the delegate and its returnClick callback.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val delegate: MenuConfirmedAdapterDelegate
            get() = this@MenuConfirmedAdapterDelegate

        fun returnClick(position: Int, product: Product) = this@MenuConfirmedAdapterDelegate.returnClick(position, product)
    }
}
