/*
 * Draws GroupOrderStock entries as grouped header rows in a RecyclerView whose list mixes item
 * types. The AdapterDelegates adapter calls isForViewType to pick this delegate,
 * onCreateViewHolder to inflate item_group_order, then onBindViewHolder, which passes the item to
 * the inner ViewHolder to fill the date and count labels.
 */
package vn.lordarel.cashiers.ui.custom.groupdelegates

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.GroupOrderStock
import vn.lordarel.cashiers.util.extension.convertToStringDateFormat

class GroupOrderStockDelegate(val activity: Activity) : AdapterDelegate<List<Any>>() {

  /**
   * Taken once from the activity and reused for every row that onCreateViewHolder inflates.
   */
  val mInflater: LayoutInflater = activity.layoutInflater

  override fun isForViewType(items: List<Any>, position: Int): Boolean {
    return items[position] is GroupOrderStock
  }

  inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    /**
     * A null date shows "--". The count is followed by the lower-cased ma_nhap_hang string, so a
     * count of 3 reads "3 " plus that word.
     */
    fun binData(group: GroupOrderStock) {
      val txtDate = view.findViewById<TextView>(R.id.tvTimeView)
      val date = group.date?.convertToStringDateFormat() ?: "--"
      txtDate.text = date
      val maNhapHangStr = activity.getString(R.string.ma_nhap_hang).toLowerCase()
      val tvCountOrdersView = view.findViewById<TextView>(R.id.tvCountOrdersView)
      tvCountOrdersView.text = "${group.count} $maNhapHangStr"
    }
  }

  override fun onBindViewHolder(
    items: List<Any>,
    position: Int,
    holder: RecyclerView.ViewHolder,
    payloads: List<Any>
  ) {
    // The adapter routes a position here only when isForViewType matched, so the holder came from
    // onCreateViewHolder below.
    val viewHolder = holder as ViewHolder
    val item = items[position] as GroupOrderStock
    viewHolder.binData(item)
  }

  override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
    val view = mInflater.inflate(R.layout.item_group_order, parent, false)
    return ViewHolder(view)
  }
}
