/*
 * Shows the extras as a plain text list and passes taps and the product button up to
 * ExtraEditActivity. Each tap hands the activity a copy of the tapped extra. Edits in the detail
 * pane therefore change only the copy until it is saved, and the presenter then reloads this list.
 */
package vn.lordarel.cashiers.ui.edit.extra.overall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Extra
import vn.lordarel.cashiers.ui.edit.extra.ExtraEditActivity
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * The list of extras: a tap opens one for editing; the button chooses the product of the one edited.
 */
class ExtraEditOverallFragment : BaseFragment() {
    /**
     * The cast throws if the fragment sits in any activity other than ExtraEditActivity.
     */
    val parent: ExtraEditActivity
        get() = baseActivity as ExtraEditActivity

    override fun createVariableStart(bundle: Bundle) {
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_extra_edit_overall, container, false)

    override fun createVariableView(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btnChooseProduct)!!.setOnClickListener(ChooseProductClickListener(this))
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
    }

    override fun createVariableReload(bundle: Bundle) {
    }

    /** A row shows the name, the product and the group. */
    fun showExtras(extras: List<Extra>) {
        val list = requireView().findViewById<ListView>(R.id.listExtra)!!
        // Null or empty parts are dropped before joining. Example: name "Pearl", no product and
        // group "Tea" gives "Pearl · Tea".
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
            extras.map { listOf(it.name, it.productName, it.extraGroup).filterNot { s -> s.isNullOrEmpty() }.joinToString(" · ") })
        // The listener uses the list passed to this call, and each call replaces the adapter and
        // the listener together, so positions always match the rows shown.
        list.setOnItemClickListener { _, _, position, _ -> parent.showExtraDetail(extras[position].copy()) }
    }
}
