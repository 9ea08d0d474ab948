/*
 * Defines the MVP contract for the label template screen. View lists the navigation, progress and
 * dialog actions the presenter can call on the activity. Presenter declares loading and
 * search-filtering of print codes, and both of its methods take the concrete TempActivity.
 */
package vn.lordarel.cashiers.ui.edit.temp

import androidx.appcompat.widget.SearchView
import vn.lordarel.cashiers.data.model.PrintCode
import vn.lordarel.cashiers.ui.basic.ActivityView
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object TempContract {
    interface View : MvpView, ActivityView {
        fun goTempInputFragment()
        fun goTempShowFragment(content: String)
        fun displayProgressDialog(isShow: Boolean)
        fun goPrintCodeFragment()
        fun hidePrintCodeFragment()
        fun showDialogChoosePrintCode()
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun getDataPrintCode(activity: TempActivity)
        /**
         * action may run many times, once per filter result; TempActivity replaces its adapter
         * contents on each call.
         */
        abstract fun filterDataPrintCode(
            searchView: SearchView,
            activity: TempActivity,
            action: (List<PrintCode>) -> Unit
        )
    }
}
