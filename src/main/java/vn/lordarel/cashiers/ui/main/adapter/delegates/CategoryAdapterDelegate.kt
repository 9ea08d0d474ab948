package vn.lordarel.cashiers.ui.main.adapter.delegates

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Categorie

/**
 * A category row: its name; a tap hands the category to the listener.
 */
class CategoryAdapterDelegate(
    private val activity: Activity,
    @LayoutRes private val layout: Int,
    private val listener: (Categorie) -> Unit
) : AdapterDelegate<List<Any>>() {
    override fun isForViewType(items: List<Any>, position: Int): Boolean = items[position] is Categorie

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(activity.layoutInflater.inflate(layout, parent, false)) {}

    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        val category = items[position] as Categorie
        holder.itemView.findViewById<TextView>(R.id.tvCategoryName).text = category.name
        holder.itemView.setOnClickListener { listener(category) }
    }
}
