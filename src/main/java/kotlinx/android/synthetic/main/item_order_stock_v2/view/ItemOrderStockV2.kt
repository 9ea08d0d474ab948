/*
 * Shortcuts to the five TextViews of one item_order_stock_v2 row, looked up under the receiver
 * View on every read, so call them on the row's own view.
 */
package kotlinx.android.synthetic.main.item_order_stock_v2.view

import android.view.View
import android.widget.TextView
import vn.lordarel.cashiers.R

/**
 * The views of layout item_order_stock_v2, found under a View.
 */
val View.tv_Status: TextView
    get() = findViewById(R.id.tv_Status)

val View.tv_Code: TextView
    get() = findViewById(R.id.tv_Code)

val View.tv_ImportDate: TextView
    get() = findViewById(R.id.tv_ImportDate)

val View.tv_Supplier: TextView
    get() = findViewById(R.id.tv_Supplier)

val View.tv_Total: TextView
    get() = findViewById(R.id.tv_Total)
