package vn.lordarel.cashiers.ui.custom.recycle

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager

/**
 * Adapter whose rows are drawn by the delegates that subclasses add to delegateManager.
 */
open class BaseRecycleAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected val delegateManager = AdapterDelegatesManager<List<Any>>()

    /**
     * Setting a new list redraws every row.
     */
    var list: MutableList<Any> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int = delegateManager.getItemViewType(list, position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        delegateManager.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        delegateManager.onBindViewHolder(list, position, holder)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) =
        delegateManager.onBindViewHolder(list, position, holder, payloads)

    /** Shows items in place of the rows shown. */
    @JvmName("replaceList")
    fun setList(items: List<Any>) {
        list = items.toMutableList()
    }

    fun clearAll() {
        list = mutableListOf()
    }
}
