package vn.lordarel.cashiers.ui.edit.extra.detail

import vn.lordarel.cashiers.data.model.Extra

/**
 * Saved: the fields are cleared for a new extra.
 */
class SaveAndNewExtraResult internal constructor(private val parent: SaveAndNewExtraClickListener) : (Extra) -> Unit {
    override fun invoke(extra: Extra) {
        parent.fragment.showExtra(Extra())
    }
}
