/*
 * The extras screen's contract: the view shows the list and errors. The presenter loads extras and
 * saves or deletes one. It calls done only after the server succeeds, and for a save it passes the
 * extra as stored.
 */
package vn.lordarel.cashiers.ui.edit.extra

import vn.lordarel.cashiers.data.model.Extra
import vn.lordarel.cashiers.ui.basic.ActivityView
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object ExtraEditContract {
    interface View : MvpView, ActivityView {
        fun showExtras(extras: List<Extra>)
        fun showMessageError(error: Throwable)
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun loadExtras()
        abstract fun addOrUpdateExtra(extra: Extra, done: (Extra) -> Unit)
        abstract fun deleteExtra(extra: Extra, done: () -> Unit)
    }
}
