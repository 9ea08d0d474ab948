/*
 * Shortcuts to the views of the fragment_kichen_detail layout, each looked up again under the
 * receiver View on every read, so call them on the inflated root.
 */
package kotlinx.android.synthetic.main.fragment_kichen_detail.view

import android.view.View
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView

/**
 * The views of layout fragment_kichen_detail, found under a View.
 */
val View.recycleKitchenDone: BaseRecycleView
    get() = findViewById(R.id.recycleKitchenDone)

val View.recycleKitchenDev: BaseRecycleView
    get() = findViewById(R.id.recycleKitchenDev)

/**
 * Also declared with the same id in fragment_supplier_group_list.view, so a file that imports both
 * needs an alias.
 */
val View.progressLoading: View
    get() = findViewById(R.id.progressLoading)
