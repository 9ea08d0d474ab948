package vn.lordarel.cashiers.ui.edit.extra.overall

import vn.lordarel.cashiers.data.model.Product

/**
 * The product chosen in the list pane goes to the extra being edited.
 */
class ChooseProductResult internal constructor(private val parent: ChooseProductClickListener) : (Product) -> Unit {
    override fun invoke(product: Product) {
        parent.fragment.parent.setProductExtra(product)
    }
}
