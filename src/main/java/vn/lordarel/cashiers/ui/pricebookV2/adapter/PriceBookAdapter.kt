package vn.lordarel.cashiers.ui.pricebookV2.adapter

import android.app.Activity
import javax.inject.Inject
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter

/**
 * Rows of the price books.
 */
class PriceBookAdapter @Inject constructor(private val mActivity: Activity) : BaseRecycleAdapter()
