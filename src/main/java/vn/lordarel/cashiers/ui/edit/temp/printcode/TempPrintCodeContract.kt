package vn.lordarel.cashiers.ui.edit.temp.printcode

import androidx.appcompat.widget.SearchView
import vn.lordarel.cashiers.data.model.PrintCode
import vn.lordarel.cashiers.ui.edit.temp.TempActivity
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

/**
 * Pairs the view and presenter of the print-code list, whose codes can be copied to the clipboard.
 */
object TempPrintCodeContract {

    interface View : MvpView {
        fun showDataPrintCode(
            list: List<PrintCode>
        )
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun getDataPrintCode(
            activity: TempActivity
        )

        /**
         * Takes the SearchView itself so queries can be read from it. Filtered results go to
         * action, not to View.
         */
        abstract fun filterDataPrintCode(searchView: SearchView, activity: TempActivity, action: (List<PrintCode>) -> Unit)

    }
}
