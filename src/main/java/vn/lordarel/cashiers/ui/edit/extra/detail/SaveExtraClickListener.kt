/*
 * Click handler that saves the current extra and reports through SaveExtraResult, after the same
 * permission and input checks as the save-and-new handler.
 */
package vn.lordarel.cashiers.ui.edit.extra.detail

import android.view.View
import android.widget.TextView
import vn.lordarel.cashiers.R
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

internal class SaveExtraClickListener(val fragment: ExtraEditDetailFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if ((fragment.parent.createPermission) || (fragment.parent.updatePermission)) {
            // A blank name or an empty product field stops the save and shows the parent's name
            // prompt instead.
            if ((fragment.mExtraObject.name.isNullOrEmpty()) || (fragment.view!!.findViewById<TextView>(R.id.actChooseProduct)?.text.isNullOrEmpty())) {
                fragment.parent.showMessageInputExtraEditName()
            } else {
                if (fragment.view!!.findViewById<TextView>(R.id.actChooseGroup)?.text.isNullOrEmpty()) {
                    // Resetting extraGroup keeps an empty group field from leaving an older group
                    // value in the saved object.
                    fragment.mExtraObject.extraGroup = ""
                }
                fragment.presenter.addOrUpdateExtra(fragment.mExtraObject, SaveExtraResult(this))
            }

        } else {
            (fragment.activity as BaseActivity).showToast(R.string.thong_bao_khong_co_quyen_su_dung, false, 4)
        }
    }

}
