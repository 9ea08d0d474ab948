/*
 * Binds a list that mixes Product and LoadMore items, through two delegates registered in init.
 * Each row's view is inflated with the activity's layoutInflater. A tap on a product calls
 * whichever listener is set at the moment of the tap, so setListener also covers rows that were
 * bound earlier.
 */
package vn.lordarel.cashiers.ui.search.adapter

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.custom.progress.model.LoadMore
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter

/**
 * Product tiles (name and price), and the LoadMore row while the next page loads.
 */
class ProductAdapter @Inject constructor(private val activity: Activity) : BaseRecycleAdapter() {
    /**
     * The default lambda makes taps that come before setListener do nothing.
     */
    private var listener: (Product) -> Unit = {}

    /**
     * Each delegate claims its items by type: ProductDelegate takes Product and LoadMoreDelegate
     * takes LoadMore.
     */
    init {
        delegateManager.addDelegate(ProductDelegate())
        delegateManager.addDelegate(LoadMoreDelegate())
    }

    /** Replaces the listener set before. */
    fun setListener(listener: (Product) -> Unit): ProductAdapter {
        // Returns the adapter so that setting the listener can be chained.
        this.listener = listener
        return this
    }

    /**
     * The holder keeps no view references, so binding looks the views up by id each time.
     */
    private fun holder(parent: ViewGroup, layout: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(activity.layoutInflater.inflate(layout, parent, false)) {}

    private inner class ProductDelegate : AdapterDelegate<List<Any>>() {
        override fun isForViewType(items: List<Any>, position: Int): Boolean = items[position] is Product

        override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = holder(parent, R.layout.item_product)

        override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
            val product = items[position] as Product
            holder.itemView.findViewById<TextView>(R.id.tvProductName).text = product.name
            holder.itemView.findViewById<TextView>(R.id.tvProductPrice).text = product.priceDisplay
            // The lambda reads the listener field when it is invoked, not when the row is bound.
            holder.itemView.setOnClickListener { listener(product) }
        }
    }

    private inner class LoadMoreDelegate : AdapterDelegate<List<Any>>() {
        override fun isForViewType(items: List<Any>, position: Int): Boolean = items[position] is LoadMore

        override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = holder(parent, R.layout.item_load_more)

        /**
         * The LoadMore row shows only its layout and has nothing to bind.
         */
        override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        }
    }
}
