/*
 * Validates the sign-in fields and calls DataManager.login on an IO thread, reporting back on the
 * main thread. Success closes the progress dialog and opens the main screen. A 401 reply shows a
 * wrong-credentials toast, and any other error a cannot-reach-server toast. Pending requests live
 * in a CompositeDisposable that is cleared when the view detaches.
 */
package vn.lordarel.cashiers.ui.login

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import retrofit2.HttpException
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class LoginPresenter @Inject constructor(
    private val dataManager: DataManager,
    private val preferencesHelper: PreferencesHelper
) : LoginContract.Presenter() {
    private val mDisposables = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        mDisposables.clear()
    }

    override fun isSignedIn(): Boolean = preferencesHelper.isSignedIn

    override fun login(hostName: String, userName: String, password: String) {
        // Host and user name need a non-blank character, but the password only needs to be
        // non-empty. It is sent untrimmed, so a password of spaces is accepted.
        if (hostName.isBlank() || userName.isBlank() || password.isEmpty()) {
            view.showToast(R.string.vui_long_nhap_day_du, false, 4)
            return
        }
        view.displayProgressDialog(true)
        mDisposables.add(
            dataManager.login(hostName.trim(), userName.trim(), password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onNext = {
                        view.displayProgressDialog(false)
                        view.openMain()
                    },
                    onError = {
                        view.displayProgressDialog(false)
                        val unauthorised = it is HttpException && it.code() == 401
                        view.showToast(if (unauthorised) R.string.sai_ten_dang_nhap_hoac_mat_khau else R.string.khong_ket_noi_duoc_may_chu, false, 1)
                    }
                )
        )
    }
}
