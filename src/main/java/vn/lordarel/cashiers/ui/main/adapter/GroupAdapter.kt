/*
 * Shows Categorie items in a RecyclerView through one adapter delegate that BaseRecycleAdapter's
 * delegateManager dispatches to. The caller chooses the row layout; the injected constructor uses
 * item_category. Every row sends its category to the single listener that setListener swaps.
 */
package vn.lordarel.cashiers.ui.main.adapter

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Categorie
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter

/**
 * The product categories by name, as rows; a tap hands the category to the listener.
 */
open class GroupAdapter(activity: Activity, @LayoutRes layout: Int) : BaseRecycleAdapter() {
    /**
     * Does nothing by default, so taps before setListener are ignored.
     */
    private var listener: (Categorie) -> Unit = {}

    @Inject
    constructor(activity: Activity) : this(activity, R.layout.item_category)

    init {
        delegateManager.addDelegate(object : AdapterDelegate<List<Any>>() {
            // Only Categorie items are claimed; other item types in the same list need another
            // delegate.
            override fun isForViewType(items: List<Any>, position: Int) = items[position] is Categorie

            override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(activity.layoutInflater.inflate(layout, parent, false)) {}

            override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
                val category = items[position] as Categorie
                holder.itemView.findViewById<TextView>(R.id.tvCategoryName).text = category.name
                // The click listener is set again on every bind, so a recycled row sends the
                // category it now shows. The lambda reads the listener field at click time, so a
                // later setListener also affects rows already bound.
                holder.itemView.setOnClickListener { listener(category) }
            }
        })
    }

    /** Replaces the listener set before. */
    fun setListener(listener: (Categorie) -> Unit): GroupAdapter {
        this.listener = listener
        return this
    }
}
