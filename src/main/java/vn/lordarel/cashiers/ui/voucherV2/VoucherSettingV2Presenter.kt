/*
 * Fetches the voucher list for the voucher settings screen. DataManager's stream is subscribed on
 * the io scheduler and delivered on the main thread, so onLoaded may touch views directly.
 */
package vn.lordarel.cashiers.ui.voucherV2

import android.content.Context
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.VoucherResult
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashierspos365.injection.ApplicationContext
import vn.lordarel.cashierspos365.injection.ConfigPersistent

/**
 * Scoped to the activity component, so the list fragment, which injects it from its activity's
 * component, gets that component's single instance.
 */
@ConfigPersistent
class VoucherSettingV2Presenter @Inject constructor(
    private val mDataManager: DataManager,
    @param:ApplicationContext private val mContext: Context
) : VoucherSettingV2Contract.Presenter() {

    private val mDisposables: CompositeDisposable by lazy(::CompositeDisposable)

    override fun getVouchers(onLoaded: (List<VoucherResult>) -> Unit) {
        mDisposables.add(
            mDataManager.getVouchers()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onNext = onLoaded,
                    onError = { view?.showToast(it.getMessageError(mContext), false, 1) }
                )
        )
    }
}
