/*
 * Holds the extra being edited in mExtraObject and keeps it in step with the fields. Typing writes
 * the name and group into it, setProduct writes the product, and showExtra replaces it and refills
 * the fields. Save, save-and-new and delete go to listener classes that read mExtraObject and call
 * the activity's presenter. The delete button shows only for an extra whose id is above zero.
 */
package vn.lordarel.cashiers.ui.edit.extra.detail

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Extra
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.edit.extra.ExtraEditActivity
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * The extra being edited (a new one at first): name, product and group; save, save and new, and
 * delete for one the server keeps.
 */
class ExtraEditDetailFragment : BaseFragment() {
    /**
     * showExtra replaces this object rather than copying into it, and the text watchers always
     * write into whichever object is current.
     */
    var mExtraObject = Extra()

    val parent get() = baseActivity as ExtraEditActivity

    val presenter get() = parent.presenter

    override fun createVariableStart(bundle: Bundle) {
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_extra_edit_detail, container, false)

    /**
     * requireView throws if called before the view exists or after it is destroyed.
     */
    private fun field(id: Int) = requireView().findViewById<TextView>(id)!!

    override fun createVariableView(view: View, savedInstanceState: Bundle?) {
        // The watchers are added before showExtra fills the fields, so filling them writes back
        // into mExtraObject. A null name or group therefore becomes an empty string.
        field(R.id.edtExtraName).addTextChangedListener(OnText { mExtraObject.name = it })
        field(R.id.actChooseGroup).addTextChangedListener(OnText { mExtraObject.extraGroup = it })
        field(R.id.btnSave).setOnClickListener(SaveExtraClickListener(this))
        field(R.id.btnDelete).setOnClickListener(DeleteExtraClickListener(this))
        field(R.id.btnSaveAndNew).setOnClickListener(SaveAndNewExtraClickListener(this))
        // The first call shows the extra the fragment starts with, a new Extra().
        showExtra(mExtraObject)
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
    }

    override fun createVariableReload(bundle: Bundle) {
    }

    fun showExtra(extra: Extra) {
        // Assigned before the fields are set, so the watchers fired by setting them write into the
        // new extra, not the previous one.
        mExtraObject = extra
        field(R.id.edtExtraName).text = extra.name
        field(R.id.actChooseProduct).text = extra.productName
        field(R.id.actChooseGroup).text = extra.extraGroup
        // An extra whose id is not above zero, such as a fresh Extra(), has no delete button.
        field(R.id.btnDelete).visibility = if (extra.id > 0) View.VISIBLE else View.GONE
    }

    fun setProduct(product: Product) {
        // The product field has no watcher, so the product's id and name are written here
        // directly.
        mExtraObject.productId = product.safeId
        mExtraObject.productName = product.name
        field(R.id.actChooseProduct).text = product.name
    }

    private class OnText(private val action: (String) -> Unit) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        /**
         * Only the text after each change is used, and a null Editable becomes the string "null".
         */
        override fun afterTextChanged(s: Editable?) = action(s.toString())
    }
}
