package vn.lordarel.cashiers.ui.setting

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import timber.log.Timber
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class SettingPresenter @Inject constructor(private val dataManager: DataManager) : SettingContract.Presenter() {
    private val mDisposables = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        mDisposables.clear()
    }

    /** Calls back true when the server accepted the setting, false when it refused or could not be reached. */
    override fun updateSingleFeatureConfiguration(code: SendInformationQRCode, callback: (Boolean) -> Unit) {
        mDisposables.add(
            dataManager.updateSingleFeatureConfiguration(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onComplete = { callback(true) }, onError = { Timber.e(it); callback(false) })
        )
    }
}
