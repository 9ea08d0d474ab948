package vn.lordarel.cashiers.ui.custom.recycle

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager
import vn.lordarel.cashiers.ui.custom.progress.model.LoadMore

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

    @JvmName("replaceList")
    fun setList(items: List<Any>) {
        list = items.toMutableList()
    }

    @JvmName("items")
    fun getList(): List<Any> = list

    /** Appends the next page in place of the LoadMore row that waited for it. */
    fun loadMoreItem(items: List<Any>) {
        list.removeAll { it is LoadMore }
        list.addAll(items)
        notifyDataSetChanged()
    }

    fun insertItem(position: Int, item: Any) {
        list.add(position, item)
        notifyItemInserted(position)
    }

    fun clearAll() {
        list = mutableListOf()
    }
}
