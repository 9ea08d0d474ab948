/*
 * Supplies the RecyclerView rows for PrintCode items through the AdapterDelegates library. It
 * inflates item_print_code, shows the code and the description, and calls action with the
 * PrintCode of the tapped row. isForViewType claims every position that holds a PrintCode, and
 * onBindViewHolder casts on that basis.
 */
package vn.lordarel.cashiers.ui.edit.temp.adapter.delegate

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.PrintCode

class TempPrintCodeAdapterDelegate(private val activity: Activity, val action: (PrintCode) -> Unit) : AdapterDelegate<List<Any>>() {

    private val mInflate: LayoutInflater = activity.layoutInflater

    override fun isForViewType(items: List<Any>, position: Int): Boolean {
        return items[position] is PrintCode
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(mInflate.inflate(R.layout.item_print_code, parent, false))
    }

    /**
     * Both casts depend on isForViewType having accepted this position and on the holder having
     * come from this delegate's onCreateViewHolder.
     */
    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payload: MutableList<Any>) {
        (holder as ViewHolder).bin(items[position] as PrintCode)
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // This is set once when the holder is created, not on each bind, because a holder is
            // reused for many items.
            itemView.findViewById<TextView>(R.id.tvCode).isSelected = true
            itemView.findViewById<TextView>(R.id.tvDescription).isSelected = true
        }

        fun bin(printCode: PrintCode) {
            // The listener is reassigned on every bind so that a recycled row reports the
            // PrintCode it shows now, not one from an earlier bind.
            itemView.findViewById<LinearLayout>(R.id.layoutRoot).setOnClickListener {
                action(printCode)
            }
            itemView.findViewById<TextView>(R.id.tvCode).text = printCode.code
            itemView.findViewById<TextView>(R.id.tvDescription).text = printCode.description
        }
    }
}
