/*
 * Click handler that opens the parent's product chooser for an extra, reporting through
 * ChooseProductResult, only when create or update permission is present; otherwise it shows a
 * toast.
 */
package vn.lordarel.cashiers.ui.edit.extra.overall

import android.view.View
import vn.lordarel.cashiers.R

internal class ChooseProductClickListener(val fragment: ExtraEditOverallFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if ((fragment.parent.createPermission) || (fragment.parent.updatePermission)) {
            fragment.parent.showDialogChooseProductExtra(0,ChooseProductResult(this))
        } else {
            fragment.parent.showToast(
                fragment.getString(R.string.thong_bao_khong_co_quyen_su_dung), false, 4
            )
        }
    }

}
