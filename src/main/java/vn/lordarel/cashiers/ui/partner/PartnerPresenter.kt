package vn.lordarel.cashiers.ui.partner

import android.graphics.Bitmap
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.Partner

/**
 * The customer list's data: the customers, the user's update right, the image picked for the
 * customer being saved.
 */
class PartnerPresenter @Inject constructor(private val dataManager: DataManager) {
    private val mDisposables = CompositeDisposable()
    private var image: Bitmap? = null

    fun loadPartners(onError: (Throwable) -> Unit, onLoaded: (List<Partner>) -> Unit) {
        mDisposables.add(dataManager.partners.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = onError, onNext = onLoaded))
    }

    fun hasUpdatePermission(): Boolean = dataManager.hasPermission("Partner_Update")

    fun setProductImage(image: Bitmap?) {
        this.image = image
    }

    fun detach() = mDisposables.clear()
}
