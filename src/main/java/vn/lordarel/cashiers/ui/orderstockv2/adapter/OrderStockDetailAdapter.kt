/*
 * Shows the lines through the one delegate handed in, so the caller decides when it builds that
 * delegate whether lines are editable and what edits do.
 */
package vn.lordarel.cashiers.ui.orderstockv2.adapter

import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.orderstockv2.adapter.delegate.OrderStockDetailDelegate

/**
 * The lines of a stock purchase.
 */
class OrderStockDetailAdapter(delegate: OrderStockDetailDelegate) : BaseRecycleAdapter() {
    init {
        delegateManager.addDelegate(delegate)
    }
}
