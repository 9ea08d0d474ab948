package vn.lordarel.cashiers.ui.edit.extra.detail

import vn.lordarel.cashiers.data.model.Extra

/**
 * Saved: the extra stays in the fields as the server keeps it.
 */
class SaveExtraResult internal constructor(private val parent: SaveExtraClickListener) : (Extra) -> Unit {
    override fun invoke(extra: Extra) {
        parent.fragment.showExtra(extra)
    }
}
