/*
 * Shortcuts to the views of one item_kitchen_product row, each a fresh findViewById under the
 * receiver View. btnDone and btnDoneAll are typed as plain View, so only View members such as
 * click listeners are reachable without a cast.
 */
package kotlinx.android.synthetic.main.item_kitchen_product.view

import android.view.View
import android.widget.TextView
import vn.lordarel.cashiers.R

/**
 * The views of layout item_kitchen_product, found under a View.
 */
val View.productNameView: TextView
    get() = findViewById(R.id.productNameView)

val View.descriptionView: TextView
    get() = findViewById(R.id.descriptionView)

val View.unitView: TextView
    get() = findViewById(R.id.unitView)

val View.countView: TextView
    get() = findViewById(R.id.countView)

val View.tvTableName: TextView
    get() = findViewById(R.id.tvTableName)

val View.tvTime: TextView
    get() = findViewById(R.id.tvTime)

val View.btnDone: View
    get() = findViewById(R.id.btnDone)

val View.btnDoneAll: View
    get() = findViewById(R.id.btnDoneAll)
