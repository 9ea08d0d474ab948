/*
 * Shows suggested amounts as tappable chips. Any Double in the list is claimed by this delegate
 * and rendered with a short label. Tapping a chip passes the unshortened value to the listener
 * given to the constructor.
 */
package vn.lordarel.cashiers.ui.pay.fragment.adapter.delegates

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.ui.handler.ChoosePos365ServedV2
import vn.lordarel.cashiers.util.extension.numberFormat

class ValueSuggestionAdapterDelegate(
    activity: Activity, private val type: Int,
    private val listener: ((value: Double) -> Unit)

) : AdapterDelegate<List<Any>>() {

    private val mInflater: LayoutInflater = activity.layoutInflater

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = mInflater.inflate(R.layout.item_value_suggestion, parent, false)
        return ViewHolder(view, listener)
    }

    override fun isForViewType(items: List<Any>, position: Int): Boolean {
        return items[position] is Double
    }

    override fun onBindViewHolder(
        items: List<Any>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) {
        ((holder as ViewHolder).bin(items[position] as Double))
    }

    inner class ViewHolder(val view: View, val listener: ((value: Double) -> Unit)) :
        RecyclerView.ViewHolder(view), ChoosePos365ServedV2 {

        /**
         * The view is looked up once per holder, not on every bind.
         */
        private val tvValue: TextView = view.findViewById(R.id.tvValue)
        fun bin(value: Double) {
            // When type equals 14, a % sign is appended. Otherwise, exact multiples of 1000 are
            // divided and given a K suffix: 50000.0 becomes 50 formatted plus "K", while 1500.0
            // leaves a remainder and is formatted whole.
            tvValue.text = if (type == 14) {
                "${value.numberFormat()}%"
            } else if (value % 1000 == 0.0) {
                "${(value / 1000).numberFormat()}K"
            } else {
                value.numberFormat()
            }
            // The listener gets the exact Double, not the shortened label.
            tvValue.setOnClickListener { listener.invoke(value) }

        }


    }
}
