/*
 * Declares the presenter and view pair for the template text editor: the presenter supplies
 * printer settings and loads or resets template text, and the view shows text, progress and
 * network messages and exposes its host activity and that activity's presenter.
 */
package vn.lordarel.cashiers.ui.edit.temp.input

import vn.lordarel.cashiers.data.model.Printer365
import vn.lordarel.cashiers.ui.edit.temp.TempActivity
import vn.lordarel.cashiers.ui.edit.temp.TempPresenter
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object TempInputContract {

    abstract class Presenter : BasePresenter<View>() {

        abstract fun getPrinterSetting(): Printer365

        abstract fun showTempText()

        abstract fun loadOnline()
        abstract fun refresh(isHtmlModel: Boolean)

    }
    interface View : MvpView {
        fun setTextTemp(content: String)

        fun getParent(): TempActivity

        fun getParentPresenter(): TempPresenter

        fun displayProgressDialog(isShow: Boolean)

        fun showMessageCheckInternet()
    }
}
