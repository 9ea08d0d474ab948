/*
 * Shows each Voucher in a mixed item list as a row with its code and discount amount, and passes
 * taps on the row's image to the caller's listener. The adapter routes items here through
 * isForViewType, inflates rows in onCreateViewHolder and fills them in onBindViewHolder. The
 * hosting activity must be a PayActivity, because each holder reads its light typeface.
 */
package vn.lordarel.cashiers.ui.pay.fragment.adapter.delegates

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlin.math.roundToInt
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Voucher
import vn.lordarel.cashiers.ui.pay.PayActivity
import vn.lordarel.cashiers.util.extension.numberFormat

class VoucherDeleteAdapterDelegate(val activity: Activity, val realPrice: Double, val listener: (Voucher) -> Unit) : AdapterDelegate<List<Any>>() {

    private val mInflater: LayoutInflater = activity.layoutInflater

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val root = mInflater.inflate(R.layout.item_voucher_delete, parent, false)
        return ViewHolder(root)
    }

    override fun isForViewType(items: List<Any>, position: Int): Boolean {
        // Only Voucher items claim a row here; other item types in the same list go to other
        // delegates.
        return items[position] is Voucher
    }

    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        (holder as ViewHolder).bin(items[position] as Voucher)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCode: TextView = itemView.findViewById(R.id.tvVoucherCode)
        val tvPrice: TextView = itemView.findViewById(R.id.tvVoucherPrice)
        val tvPercent: TextView = itemView.findViewById(R.id.tvPercent)
        val image: ImageView = itemView.findViewById(R.id.imageChoose)


        init {
            tvCode.isSelected = true
            // The cast throws ClassCastException if the delegate was built with any activity other
            // than PayActivity.
            tvCode.typeface = (activity as PayActivity).typefaceLight
            tvPrice.isSelected = true
        }

        fun bin(voucher: Voucher) {
            tvCode.text = voucher.code

            // A percent voucher shows realPrice / 100 × value, rounded: realPrice 250000 with
            // value 10 gives 25000. Any other voucher shows its value as a fixed amount.
            tvPrice.text = if (voucher.isPercent)
                numberFormat((realPrice / 100 * voucher.value).roundToInt()).toString()
            else
                numberFormat(voucher.value).toString()

            tvPercent.visibility = if (voucher.isPercent) View.VISIBLE else View.GONE
            tvPercent.text = numberFormat(voucher.value).toString() + "%"
            // The listener is set again on every bind, so a recycled row reports the voucher it
            // currently shows.
            image.setOnClickListener { listener.invoke(voucher) }
        }

    }

}
