package vn.lordarel.cashiers.ui.custom.recycle

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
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

    /** The rows, for the callers that name the getter. */
    @JvmName("rows")
    fun getList(): MutableList<Any> = list

    @JvmName("putRows")
    fun setList(rows: List<Any>) {
        list = rows.toMutableList()
    }

    fun clearAll() {
        list.clear()
        notifyDataSetChanged()
    }

    fun insertItem(position: Int, item: Any) {
        list.add(position, item)
        notifyItemInserted(position)
    }

    /** Appends a page, in place of the LoadMore row that waited for it. */
    fun loadMoreItem(rows: List<Any>) {
        val last = list.lastIndex
        if (last >= 0 && list[last] is LoadMore) {
            list.removeAt(last)
            notifyItemRemoved(last)
        }
        val start = list.size
        list.addAll(rows)
        notifyItemRangeInserted(start, rows.size)
    }

    /** Appends the rows. */
    fun insertItem(rows: List<Any>) {
        val start = list.size
        list.addAll(rows)
        notifyItemRangeInserted(start, rows.size)
    }

    /** Draws rows with these delegates too. */
    fun addDelegates(vararg delegates: AdapterDelegate<List<Any>>): BaseRecycleAdapter = apply {
        delegates.forEach { delegateManager.addDelegate(it) }
    }
}
