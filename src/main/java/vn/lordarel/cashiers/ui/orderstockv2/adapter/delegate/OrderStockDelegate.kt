/*
 * Renders each order stock entry as a card in a RecyclerView list that may hold other item types.
 * The adapter-delegates library asks isForViewType whether a position holds an OrderStockResult,
 * calls onCreateViewHolder to inflate the card, and calls onBindViewHolder to fill it. The
 * ViewHolder shows status, code, date, supplier and total, and passes row taps to the action
 * callback. The activity supplies the inflater, strings, colors and drawables.
 */
package vn.lordarel.cashiers.ui.orderstockv2.adapter.delegate

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlinx.android.synthetic.main.item_order_stock_v2.view.*
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.util.extension.createDrawable
import vn.lordarel.cashiers.util.extension.formatPriceTimeDescription

/**
 * action receives the OrderStockResult of a tapped row, so the caller decides what selecting an
 * entry does.
 */
class OrderStockDelegate(private val mActivity: Activity,private val mPreferencesHelper: PreferencesHelper,
                         val action: (OrderStockResult)->Unit) :
    AdapterDelegate<List<Any>>() {
    private val mInflater: LayoutInflater = mActivity.layoutInflater

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = mInflater.inflate(R.layout.item_order_stock_v2,parent,false)
        return ViewHolder(view)
    }

    /**
     * Claims only positions that hold an OrderStockResult, so the casts in onBindViewHolder
     * succeed for items routed here.
     */
    override fun isForViewType(items: List<Any>, position: Int): Boolean {
        return items[position] is OrderStockResult
    }

    /**
     * payloads are not read, so a partial update rebinds every field of the row.
     */
    override fun onBindViewHolder(
        items: List<Any>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) {
        val item = items[position] as OrderStockResult
        val viewHolder = holder as ViewHolder
        viewHolder.bin(item)
    }
    /**
     * Declared inner so that bin can reach mActivity for strings, colors and drawables.
     */
    inner class ViewHolder(val view:View) : RecyclerView.ViewHolder(view){
        fun bin(result: OrderStockResult) {
            // Statuses 0 and 2 get the same text, color and background; any value other than 0 to
            // 3 sets none of the three.
            when (result.status) {
                0 -> {
                    view.tv_Status.text = mActivity.getString(R.string.trang_thai_hoan_thanh)
                    view.tv_Status.setTextColor(mActivity.resources.getColor(R.color.shamrock_green))
                    view.tv_Status.background = mActivity.createDrawable(R.drawable.bg_light_shamrock_green_radius_16dp)
                }
                1 -> {
                    view.tv_Status.text = mActivity.getString(R.string.trang_thai_dang_xu_ly)
                    view.tv_Status.setTextColor(mActivity.resources.getColor(R.color.tangerine))
                    view.tv_Status.background = mActivity.createDrawable(R.drawable.bg_btn_tangerine_light_radius_16dp)
                }
                2 -> {
                    view.tv_Status.text = mActivity.getString(R.string.trang_thai_hoan_thanh)
                    view.tv_Status.setTextColor(mActivity.resources.getColor(R.color.shamrock_green))
                    view.tv_Status.background = mActivity.createDrawable(R.drawable.bg_light_shamrock_green_radius_16dp)
                }
                3 -> {
                    view.tv_Status.text = mActivity.getString(R.string.trang_thai_loai_bo)
                    view.tv_Status.setTextColor(mActivity.resources.getColor(R.color.pinkish_red))
                    view.tv_Status.background = mActivity.createDrawable(R.drawable.bg_light_pink_red_radius_16dp)
                }
            }

            view.tv_Code.text = result.code
            view.tv_ImportDate.text = result.documentDateDisplay
            view.tv_Supplier.text = result.partner.name
            view.tv_Total.text = result.totalPayment.formatPriceTimeDescription()
            // A new listener replaces the old one on each bind, so a recycled row passes its
            // current entry to action.
            itemView.setOnClickListener { action(result) }
        }
    }

}
