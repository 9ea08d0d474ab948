/*
 * The combo screen's contract: the view shows one combo with its components and reports errors.
 * The presenter loads the combo list, loads the components of a chosen combo and saves the edited
 * components.
 */
package vn.lordarel.cashiers.ui.edit.combomenu

import vn.lordarel.cashiers.data.model.ComponentsDetail
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.basic.ActivityView
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object ComboMenuContract {
    interface View : MvpView, ActivityView {
        fun showComponents(combo: Product, components: List<ComponentsDetail>)
        fun showMessageError(error: Throwable)
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun loadCombos()
        abstract fun loadComponents(combo: Product)
        abstract fun saveComponents()
    }
}
