package vn.lordarel.cashiers.ui.main.adapter

import android.app.Activity
import androidx.annotation.LayoutRes
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Categorie
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.main.adapter.delegates.CategoryAdapterDelegate

/**
 * The product categories as a list of rows.
 */
open class GroupAdapter(activity: Activity, @LayoutRes layout: Int) : BaseRecycleAdapter() {
    private var listener: (Categorie) -> Unit = {}

    @Inject
    constructor(activity: Activity) : this(activity, R.layout.item_category)

    init {
        delegateManager.addDelegate(CategoryAdapterDelegate(activity, layout) { listener(it) })
    }

    /** The listener replaces the one set before. */
    fun setListener(listener: (Categorie) -> Unit): GroupAdapter {
        this.listener = listener
        return this
    }
}
