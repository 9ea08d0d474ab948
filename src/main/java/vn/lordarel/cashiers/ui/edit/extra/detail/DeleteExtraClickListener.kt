/*
 * Click handler for deleting an extra: it hands off to the parent's confirmation dialog and does
 * not delete directly.
 */
package vn.lordarel.cashiers.ui.edit.extra.detail

import android.view.View
import vn.lordarel.cashiers.R
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

internal class DeleteExtraClickListener(val fragment: ExtraEditDetailFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Either permission is enough, so a user with only create permission can still reach the
        // delete confirmation.
        if ((fragment.parent.createPermission) || (fragment.parent.updatePermission)) {
            fragment.parent.showDialogConfirmDelete(DeleteExtraResult(this))
        } else {
            (fragment.activity as BaseActivity).showToast(R.string.thong_bao_khong_co_quyen_su_dung, false, 4)
        }
    }

}
