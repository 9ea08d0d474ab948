package vn.lordarel.cashiers.ui.main.adapter

import android.app.Activity
import javax.inject.Inject
import vn.lordarel.cashiers.R

/**
 * The product categories as tiles, for wide screens (a column or a grid).
 */
class GroupAdapterV2 @Inject constructor(activity: Activity) : GroupAdapter(activity, R.layout.item_category_v2)
