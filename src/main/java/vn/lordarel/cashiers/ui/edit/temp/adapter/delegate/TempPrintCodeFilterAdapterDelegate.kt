/*
 * Supplies the RecyclerView rows for PrintCode items in the filtered list through the
 * AdapterDelegates library. It inflates item_print_code_filter and shows only the code, and a tap
 * on the root calls action with that PrintCode. Any PrintCode position is accepted, and binding
 * casts on that basis.
 */
package vn.lordarel.cashiers.ui.edit.temp.adapter.delegate

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.PrintCode

class TempPrintCodeFilterAdapterDelegate(private val activity: Activity, val action: (PrintCode) -> Unit) : AdapterDelegate<List<Any>>() {

    private val mInflate: LayoutInflater = activity.layoutInflater

    override fun isForViewType(items: List<Any>, position: Int): Boolean {
        return items[position] is PrintCode
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(mInflate.inflate(R.layout.item_print_code_filter, parent, false))
    }

    /**
     * The casts hold only if isForViewType accepted this position and the holder came from this
     * delegate's onCreateViewHolder.
     */
    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payload: MutableList<Any>) {
        (holder as ViewHolder).bin(items[position] as PrintCode)
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // Done once per holder; later binds change only the text.
            itemView.findViewById<TextView>(R.id.tvCode).isSelected = true
        }

        fun bin(printCode: PrintCode) {
            // The listener is set again on each bind, so a recycled row calls action with its
            // current item.
            itemView.findViewById<ConstraintLayout>(R.id.layoutRoot).setOnClickListener {
                action(printCode)
            }
            itemView.findViewById<TextView>(R.id.tvCode).text = printCode.code
        }
    }
}
