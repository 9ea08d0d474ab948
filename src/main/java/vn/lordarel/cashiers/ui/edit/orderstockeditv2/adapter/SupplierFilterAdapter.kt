/*
 * Builds a supplier picker on the shared delegate adapter. Supplier rows show the supplier's Name
 * in a one-line text view and pass the tapped supplier to the callback, and a LoadMoreDelegate
 * sits alongside them. The delegates exist only once listener has run, so it must be called before
 * the adapter is given items; it returns the adapter for chaining.
 */
package vn.lordarel.cashiers.ui.edit.orderstockeditv2.adapter

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import vn.lordarel.cashiers.data.model.SupplierResult
import vn.lordarel.cashiers.ui.custom.progress.LoadMoreDelegate
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter

/**
 * Suppliers to pick from, by name, with a LoadMore row while a page loads.
 */
class SupplierFilterAdapter(private val mActivity: Activity) : BaseRecycleAdapter() {
    fun listener(onClick: (SupplierResult) -> Unit): SupplierFilterAdapter {
        delegateManager.addDelegate(object : AdapterDelegate<List<Any>>() {
            override fun isForViewType(items: List<Any>, position: Int): Boolean = items[position] is SupplierResult

            override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(
                mActivity.layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
            ) {}

            override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
                val supplier = items[position] as SupplierResult
                (holder.itemView as TextView).text = supplier.Name
                // The click handler is set on every bind, so a recycled row always reports the
                // supplier it now shows.
                holder.itemView.setOnClickListener { onClick(supplier) }
            }
        })
        delegateManager.addDelegate(LoadMoreDelegate())
        return this
    }
}
