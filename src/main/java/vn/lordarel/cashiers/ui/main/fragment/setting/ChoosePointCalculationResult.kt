package vn.lordarel.cashiers.ui.main.fragment.setting

import vn.lordarel.cashiers.R

/**
 * Result callback for the point calculation update. The session is saved on both outcomes, and the
 * error toast depends on the shared doneAll flag rather than on isSuccess alone.
 */
class ChoosePointCalculationResult internal constructor(private val parent: ChoosePointCalculationConfirm) : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        if (isSuccess) {
            parent.parent.parent.setting.excludeProductDiscount = parent.parent.sendExcludeProductDiscount.value as Boolean
        } else {
            // Shared flag: any failed update marks the whole save as incomplete
            parent.parent.doneAll.element = false
        }
        parent.parent.parent.parent.preferencesHelper.putSessionSetting(parent.parent.parent.session)

        // Checked after saving. A failure from any step sharing doneAll shows the error toast,
        // even when this update succeeded.
        if (!parent.parent.doneAll.element) {
            parent.parent.parent.parent.rootActivity
                    .showToast(parent.parent.parent.parent.resources.getString(R.string.thong_bao_loi_xu_ly_du_lieu), false, 1)
        }
        parent.parent.parent.dialog.dismiss()
    }
}
