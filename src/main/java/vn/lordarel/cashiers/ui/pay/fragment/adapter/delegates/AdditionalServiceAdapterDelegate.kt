/*
 * Shows and edits AdditionalService items in a RecyclerView. The delegate claims every position
 * that holds an AdditionalService, inflates the item layout, and hands binding to its ViewHolder.
 * On each bind, the ViewHolder fills the name, the formatted value and the percent/VND choice. It
 * then wires the views so that edits, type toggles and removal go back through the callbacks given
 * to the constructor. Each callback carries the holder's adapterPosition, read at the moment of
 * the event.
 */
package vn.lordarel.cashiers.ui.pay.fragment.adapter.delegates

import android.annotation.SuppressLint
import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlinx.android.synthetic.main.item_additional_service.view.*
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.AdditionalService
import vn.lordarel.cashiers.ui.custom.listener.TextWatcherDecimal
import vn.lordarel.cashiers.util.extension.numberFormat

class AdditionalServiceAdapterDelegate(
    val activity: Activity,
    val changeName: ((position: Int, name: String) -> Unit),
    val changeValue: ((position: Int, value: Double) -> Unit),
    val changeIsPercent: ((position: Int, isPercent: Boolean) -> Unit),
    val removeItem: ((position: Int, additionalService: AdditionalService) -> Unit)

) : AdapterDelegate<List<Any>>() {

    /**
     * The inflater is taken once from the activity and reused for every row created.
     */
    private val mInflater: LayoutInflater = activity.layoutInflater


    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = mInflater.inflate(R.layout.item_additional_service, parent, false)
        return ViewHolder(view)
    }

    /**
     * Only the runtime type decides the match, so mixed lists can route other element types to
     * other delegates.
     */
    override fun isForViewType(items: List<Any>, position: Int): Boolean {
        return items[position] is AdditionalService
    }

    override fun onBindViewHolder(
        items: List<Any>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) {
        ((holder as ViewHolder).bin(items[position] as AdditionalService))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bin(additionalService: AdditionalService) = with(itemView) {
            etName.setText(additionalService.name)
            etValue.setText(additionalService.value.numberFormat())
            (rgType.check(if (additionalService.isPercent) R.id.radioPercent else R.id.radioVnd))
            etName.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // adapterPosition is read when the text changes, not when binding happens, so
                    // the index follows moves in the list.
                    changeName.invoke(adapterPosition, s.toString())
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })

            // Negative results are clamped: the field text becomes "0" and 0.0 is reported, so an
            // input of -5 is stored as 0.0. Non-negative values pass through unchanged.
            val textWatcher = TextWatcherDecimal(etValue, 9) {
                if (it < 0) {
                    etValue.setText("0")
                    changeValue.invoke(adapterPosition, 0.0)
                } else {
                    changeValue.invoke(adapterPosition, it)
                }
            }
            // The decimal watcher is attached only while etValue has focus and is detached when
            // focus leaves. As a result, the setText done earlier in this bind does not fire
            // changeValue.
            etValue.onFocusChangeListener =
                object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        val editText = (v as EditText)
                        if (hasFocus) {
                            editText.addTextChangedListener(textWatcher)
                        } else {
                            editText.removeTextChangedListener(textWatcher)
                        }
                    }
                }
            // Only the percent button is observed. When the group moves the selection to radioVnd,
            // this button unchecks and false is reported through the same callback.
            radioPercent.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    changeIsPercent.invoke(adapterPosition, isChecked)
                }
            })
            imgRemove.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The item captured at bind time is sent together with the holder's current
                    // position.
                    removeItem.invoke(adapterPosition, additionalService)
                }

            })
        }
    }
}
