/*
 * Draws the voucher list's rows. isForViewType claims a position only when its item is a
 * VoucherResult. onCreateViewHolder inflates item_voucher_setting, and the holder's bin writes the
 * code and valueText. valueText is also used by the detail screen.
 */
package vn.lordarel.cashiers.ui.voucherV2.fragment.list.adapter.delegates

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.VoucherResult
import vn.lordarel.cashiers.util.extension.numberFormat

/**
 * A row of the voucher list: code and value (a percentage ends with "%"); a tap opens the voucher.
 */
class VoucherSettingAdapterDelegate(
    private val mActivity: Activity,
    val clickItem: (VoucherResult) -> Unit
) : AdapterDelegate<List<*>>() {

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        ViewHolder(mActivity.layoutInflater.inflate(R.layout.item_voucher_setting, parent, false))

    override fun isForViewType(items: List<*>, position: Int): Boolean = items[position] is VoucherResult

    /**
     * The casts rely on isForViewType having matched this position. Payloads are ignored, so each
     * bind redraws the whole row.
     */
    override fun onBindViewHolder(items: List<*>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        (holder as ViewHolder).bin(items[position] as VoucherResult)
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bin(voucher: VoucherResult) {
            view.findViewById<TextView>(R.id.tvVoucherCode).text = voucher.code
            view.findViewById<TextView>(R.id.tvVoucherValue).text = voucher.valueText()
            // The listener is replaced on every bind, so a reused row passes its current voucher
            // to clickItem.
            view.setOnClickListener { clickItem(voucher) }
        }
    }
}

/** The value as shown: "10%" for a percentage, else the amount ("50,000"). */
fun VoucherResult.valueText(): String = if (isPercent) "${value.numberFormat()}%" else value.numberFormat()
