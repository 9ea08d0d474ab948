package vn.lordarel.cashiers.ui.edit.extra.detail

import vn.lordarel.cashiers.data.model.Extra

/**
 * The user agreed: the extra is deleted on the server and the fields are cleared for a new one.
 */
class DeleteExtraResult internal constructor(private val parent: DeleteExtraClickListener) : (Boolean) -> Unit {
    override fun invoke(agreed: Boolean) {
        if (agreed) {
            parent.fragment.presenter.deleteExtra(parent.fragment.mExtraObject) { parent.fragment.showExtra(Extra()) }
        }
    }
}
