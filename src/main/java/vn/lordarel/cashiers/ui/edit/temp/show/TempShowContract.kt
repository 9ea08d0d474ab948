/*
 * Defines the contract between the temp display screen's presenter and its view. The presenter is
 * bound to View through BasePresenter. The view exposes its parent TempActivity and that
 * activity's presenter, so this screen can reach them.
 */
package vn.lordarel.cashiers.ui.edit.temp.show

import vn.lordarel.cashiers.data.model.TempObject
import vn.lordarel.cashiers.ui.basic.fragment.FragmentView
import vn.lordarel.cashiers.ui.edit.temp.TempActivity
import vn.lordarel.cashiers.ui.edit.temp.TempPresenter
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object TempShowContract {

    abstract class Presenter : BasePresenter<View>() {
        abstract fun getDataPrintDemo(activity: TempActivity)
        abstract fun saveFormatTemp(content: String)
        abstract fun setTempDimension()
        abstract fun transformTemp(content: String)
    }

    interface View : MvpView, FragmentView{
        fun setTempSize(width: Int, height: Int)
        fun showTempSizeDefault(width: Int, height: Int, ratio: Double)
        fun getParent(): TempActivity
        fun showTempHtml(html: String)
        /**
         * The return type is nullable, so callers must handle null.
         */
        fun getParentPresenter(): TempPresenter?
        fun saveOffline()
        fun clearAllview()
        fun displayProgressDialog(isShow: Boolean)
        fun showTempOld(tempObject: TempObject)
    }
}
