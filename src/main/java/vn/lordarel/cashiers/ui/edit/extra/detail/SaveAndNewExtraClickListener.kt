/*
 * Click handler that saves the current extra and reports the outcome through
 * SaveAndNewExtraResult. It checks permission first, then required input, then calls the
 * presenter.
 */
package vn.lordarel.cashiers.ui.edit.extra.detail

import android.view.View
import android.widget.TextView
import vn.lordarel.cashiers.R
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

internal class SaveAndNewExtraClickListener(val fragment: ExtraEditDetailFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if ((fragment.parent.createPermission) || (fragment.parent.updatePermission)) {
            // The extra's name and the product field text must both be non-empty; view!! throws if
            // the fragment has no view yet.
            if ((fragment.mExtraObject.name.isNullOrEmpty()) || (fragment.view!!.findViewById<TextView>(R.id.actChooseProduct)?.text.isNullOrEmpty())) {
                fragment.parent.showMessageInputExtraEditName()
            } else {
                if (fragment.view!!.findViewById<TextView>(R.id.actChooseGroup)?.text.isNullOrEmpty()) {
                    // An empty group field resets extraGroup, so an older value already in
                    // mExtraObject is not saved.
                    fragment.mExtraObject.extraGroup = ""
                }
                fragment.presenter.addOrUpdateExtra(fragment.mExtraObject, SaveAndNewExtraResult(this))
            }

        } else {
            (fragment.activity as BaseActivity).showToast(R.string.thong_bao_khong_co_quyen_su_dung, false, 4)
        }
    }

}
