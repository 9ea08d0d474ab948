/*
 * Pairs the sign-in screen with its presenter. The presenter checks for a stored session and signs
 * in, and the view shows progress and opens the main screen.
 */
package vn.lordarel.cashiers.ui.login

import vn.lordarel.cashiers.ui.basic.ActivityView
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object LoginContract {
    interface View : MvpView, ActivityView {
        fun displayProgressDialog(isShow: Boolean)
        fun openMain()
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun isSignedIn(): Boolean
        abstract fun login(hostName: String, userName: String, password: String)
    }
}
