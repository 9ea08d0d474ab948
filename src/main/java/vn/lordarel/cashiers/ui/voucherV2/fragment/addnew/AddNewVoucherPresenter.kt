/*
 * Sends a new voucher to the server for the add-new screen. postOnServer wraps the form data in
 * VoucherPost, runs the DataManager request on the io scheduler and delivers the result on the
 * Android main thread. On completion it calls the caller's callback, and on error it shows the
 * error message as a toast on the view's parent. Every subscription is kept in mDisposables so
 * that detachView can cancel it.
 */
package vn.lordarel.cashiers.ui.voucherV2.fragment.addnew

import android.content.Context
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import timber.log.Timber
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.VoucherPost
import vn.lordarel.cashiers.data.model.VoucherPostServer
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashierspos365.injection.ApplicationContext
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class AddNewVoucherPresenter @Inject constructor(
    private val mDataManager: DataManager,
    @param:ApplicationContext private val mContext: Context
) : AddNewVoucherContract.Presenter() {

    /**
     * Created on first use. clear() rather than dispose() leaves it usable, so a later attach can
     * add new requests.
     */
    private val mDisposables: CompositeDisposable by lazy(::CompositeDisposable)

    override fun detachView() {
        super.detachView()
        // A request still running at detach is disposed here, so neither onComplete nor onError
        // fires for a detached view.
        mDisposables.clear()
    }

    override fun postOnServer(voucherPostServer: VoucherPostServer, actionDone: () -> Unit) {
        val postVoucher = VoucherPost(voucherPostServer)
        val request = mDataManager.addNewVoucherToServer(postVoucher)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())

        mDisposables.add(
            request.subscribeBy(
                onComplete = {
                    Timber.e("postOnServer done $postVoucher")
                    actionDone()
                },
                onError = {
                    Timber.e("postOnServer onError ${it.message}")
                    view.parent.showToast(
                        it.getMessageError(view.parent),
                        false,
                        1
                    )
                }
            )
        )


    }
}
