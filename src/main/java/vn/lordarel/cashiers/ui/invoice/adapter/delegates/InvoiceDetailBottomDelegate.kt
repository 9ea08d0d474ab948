/*
 * Renders the bottom summary block of an invoice detail list, taking any list item that is a
 * Result. The RecyclerView adapter-delegates framework calls isForViewType to pick this delegate,
 * onCreateViewHolder to inflate the layout, and onBindViewHolder to hand the Result to
 * ViewHolder.bin. bin fills subtotal, shipping, additional services, discount, VAT, totals and
 * payment accounts. It reads the currency unit and session accounts from PreferencesHelper and
 * appends provisional print lines parsed from the Result's moreAttributes string.
 */
package vn.lordarel.cashiers.ui.invoice.adapter.delegates

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import timber.log.Timber
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.model.MoreAttributes
import vn.lordarel.cashiers.data.model.Result
import vn.lordarel.cashiers.util.extension.convertTimeZoneToString
import vn.lordarel.cashiers.util.extension.formatPriceTimeDescription
import vn.lordarel.cashiers.util.extension.numberFormat
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

class InvoiceDetailBottomDelegate(private val activity: Activity, private val preferenceHelper: PreferencesHelper):AdapterDelegate<List<Any>>()
{
    private val mInflater : LayoutInflater = activity.layoutInflater

    /**
     * Matches on type alone, so every Result in the shared list gets this bottom layout.
     */
    override fun isForViewType(items: List<Any>, position: Int): Boolean  = items[position] is Result

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder  =  ViewHolder(mInflater.inflate(R.layout.item_bottom_invoice_detail, parent, false))

    /**
     * The payload is ignored, so partial rebinds redraw the whole summary.
     */
    override fun onBindViewHolder( items: List<Any>,  position: Int,  holder: RecyclerView.ViewHolder,  payload: MutableList<Any>) {
        (holder as ViewHolder).bin(items[position] as Result)
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
    {
        fun bin(result: Result)
        {
            // Runs first so that moreAttributesLocal is filled before paymentMethods and
            // additionalServices are read below.
            result.convertMoreAttributesToObject()
            val currencyUnit = preferenceHelper.currencyUnit
            var textPayments = ""
            val sessionAccounts = preferenceHelper.getSessionSetting().accounts
            // A null paymentMethods becomes a single id 0, so one line is still shown: the account
            // with id 0, or the tien_mat string if there is none.
            val paymentsAccount = result.moreAttributesLocal.paymentMethods?.map { it.accountId} ?: listOf(0)
            paymentsAccount.forEachIndexed { index, accountId ->
                // Accounts that are not found (or have no name) are shown as cash
                val accountName = sessionAccounts.firstOrNull{ (accountId == it.id)}?.name ?: activity.getString(R.string.tien_mat)
                // Entries are joined with a comma and line break, with none after the last. For
                // ids [3, 7], where only 3 exists and is named "Bank", the text is "Bank,\n"
                // followed by the tien_mat string.
                if(index == paymentsAccount.size - 1 ) textPayments += accountName
                else textPayments += accountName + ",\n"
            }

            view.findViewById<TextView>(R.id.tvSubTotal).text = "${(result.subTotal).formatPriceTimeDescription()}${currencyUnit}"

            view.findViewById<TextView>(R.id.tvShippingCost).text = "${"+"+result.shippingCost.formatPriceTimeDescription()}${currencyUnit}"
            // Shipping title and value are hidden only when the cost is exactly 0.0, so any
            // negative cost is still shown.
            view.findViewById<TextView>(R.id.tvShippingCostTitle).visibility = if(result.shippingCost != 0.0) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.tvShippingCost).visibility = if(result.shippingCost != 0.0) View.VISIBLE else View.GONE

            // Holders are recycled, so old service rows must be cleared before adding rows, or
            // rows from earlier bindings would pile up.
            view.findViewById<LinearLayout>(R.id.layoutAdditionalService).removeAllViews()
            result.moreAttributesLocal.additionalServices?.map {
                val itemView = mInflater.inflate(R.layout.layout_item_simple_1,null)
                // Percent services get the rate appended in brackets, for example "Service (10%)".
                itemView.findViewById<TextView>(R.id.nameItem).text = it.name + if(it.isPercent) " (" + numberFormat(it.value) +"%)" else ""
                // Only positive totals get a "+" prefix. Zero or negative totals are shown exactly
                // as numberFormat returns them.
                itemView.findViewById<TextView>(R.id.priceItem).text = "${if(it.total > 0) "+" else ""}${numberFormat(it.total)}"
                view.findViewById<LinearLayout>(R.id.layoutAdditionalService).addView(itemView)
            }

            // The text comes from discountDisplay, while visibility is decided by the raw discount
            // value.
            view.findViewById<TextView>(R.id.discountView).text = "${"-"+result.discountDisplay}${currencyUnit}"
            view.findViewById<TextView>(R.id.tvDisCountTitle).visibility = if(result.discount != 0.0) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.discountView).visibility = if(result.discount != 0.0) View.VISIBLE else View.GONE

            view.findViewById<TextView>(R.id.tvVat).text = "${"+" + result.vat.formatPriceTimeDescription()}${currencyUnit}"
            view.findViewById<TextView>(R.id.tvVatTitle).visibility = if(result.vat != 0.0) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.tvVat).visibility = if(result.vat != 0.0) View.VISIBLE else View.GONE

            view.findViewById<TextView>(R.id.accountView).text = textPayments
            view.findViewById<TextView>(R.id.tvTotal).text =  "${result.totalDisplay}${currencyUnit}"
            view.findViewById<TextView>(R.id.totalPaymentView).text =  "${result.totalPaymentDisplay}${currencyUnit}"

            try{
                // Parsing happens again from the raw string. Any exception here, including the
                // BaseActivity cast below, is logged and leaves the provisional views as they
                // were.
                val moreAttributes = MoreAttributes.convertFromString(result.moreAttributes)
                // This is the index of the last print, used so that a newline goes between entries
                // but not after the final one. With 3 prints, newlines follow indexes 0 and 1.
                val countTemporary = moreAttributes.temporaryPrints.size - 1
                var textProvisional = ""
                moreAttributes.temporaryPrints.also {tem->
                    tem.mapIndexed{ index, temporary->
                        val createdDateTemporary = temporary.createdDate.convertTimeZoneToString()
                        val totalTemporary =  numberFormat(temporary.total)
                        (activity as BaseActivity).handlerMultiUIwh960(
                            {
                                // The two layout variants chosen by handlerMultiUIwh960 differ
                                // only in the spacing before the total: five spaces here, four in
                                // the other.
                                textProvisional += "\u2399 ${activity.getString(R.string.tam_tinh_vao_luc)} $createdDateTemporary     $totalTemporary $currencyUnit"
                            },
                            {
                                textProvisional += "\u2399 ${activity.getString(R.string.tam_tinh_vao_luc)} $createdDateTemporary    $totalTemporary $currencyUnit"
                            }
                        )
                        if(index < countTemporary) textProvisional += "\n"
                    }
                }
                // When there are no temporary prints the text stays empty, so the divider and the
                // provisional text are hidden.
                showTemporaryPrint(textProvisional.isNotEmpty())
                view.findViewById<TextView>(R.id.tvProvisional).text = textProvisional

            }catch (ex: Exception)
            {
                Timber.e(ex.message)
            }

        }

        /**
         * Toggles the divider and provisional text together so they always share the same
         * visibility.
         */
        private fun showTemporaryPrint(isShow: Boolean)
        {
            view.findViewById<View>(R.id.divider).visibility = if(isShow) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.tvProvisional).visibility = if(isShow) View.VISIBLE else View.GONE
        }
    }
}
