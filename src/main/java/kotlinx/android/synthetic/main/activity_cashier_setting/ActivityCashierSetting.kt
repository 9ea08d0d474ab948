/*
 * Typed shortcuts to the views of the activity_cashier_setting layout, read from an Activity after
 * that layout has been set as its content. Each read calls findViewById again, so nothing is
 * cached. The property's declared type sets the generic's type, so a view of another class under
 * that id fails with ClassCastException when read.
 */
package kotlinx.android.synthetic.main.activity_cashier_setting

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.Toolbar
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView

/**
 * The views of layout activity_cashier_setting, found in an Activity.
 */
val Activity.recycleCategoriesView: BaseRecycleView
    get() = findViewById(R.id.recycleCategoriesView)

val Activity.recyclerMenu: BaseRecycleView
    get() = findViewById(R.id.recyclerMenu)

val Activity.btnChangePosition: Button
    get() = findViewById(R.id.btnChangePosition)

val Activity.rdGroupSizeMenu: RadioGroup
    get() = findViewById(R.id.rdGroupSizeMenu)

val Activity.rdnSmall: RadioButton
    get() = findViewById(R.id.rdnSmall)

val Activity.rdnDefault: RadioButton
    get() = findViewById(R.id.rdnDefault)

val Activity.rdnLarge: RadioButton
    get() = findViewById(R.id.rdnLarge)

/**
 * Typed as a plain View, so only View members such as click listeners are reachable without a
 * cast.
 */
val Activity.btnApply: View
    get() = findViewById(R.id.btnApply)

val Activity.toolbarView: Toolbar
    get() = findViewById(R.id.toolbarView)
