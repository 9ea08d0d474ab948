package vn.lordarel.cashiers.ui.orderstockv2.fragment.detail

import android.content.Context
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashierspos365.injection.ApplicationContext

class OrderStockDetailPresenter @Inject constructor(
    private val mDataManager: DataManager,
    @ApplicationContext private val mContext: Context
) : OrderStockDetailContract.Presenter() {
    private val mDisposables = CompositeDisposable()

    override fun loadDetail(orderStockId: Int) {
        mDisposables.add(mDataManager.getOrderStockDetail(orderStockId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { view?.showError(it.getMessageError(mContext)) },
                onNext = { view?.showDetail(it.results) }
            ))
    }

    override fun detachView() {
        mDisposables.clear()
        super.detachView()
    }
}
