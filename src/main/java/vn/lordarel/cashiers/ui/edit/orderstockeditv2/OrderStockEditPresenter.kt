/*
 * Runs supplier loading and order saving on the io scheduler and handles results on the main
 * thread. Each subscription is kept in one CompositeDisposable, which detachView clears before
 * detaching. Errors become text through getMessageError with the application context. Products are
 * read from DataManager on the calling thread.
 */
package vn.lordarel.cashiers.ui.edit.orderstockeditv2

import android.content.Context
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.OrderStockListDetailResult
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.SearchPage
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashierspos365.injection.ApplicationContext

class OrderStockEditPresenter @Inject constructor(
    private val mDataManager: DataManager,
    @ApplicationContext private val mContext: Context
) : OrderStockEditContract.Presenter() {
    private val mDisposables = CompositeDisposable()

    override fun getProducts(): List<Product> = mDataManager.getAllProduct()

    /** All the suppliers, by name. */
    override fun loadSupplierList() {
        subscribe(mDataManager.getSupplierList(SearchPage(Int.MAX_VALUE, 0, "", 1, null), 2, "Name")) { view?.showSuppliers(it.results) }
    }

    override fun saveOrderStock(order: OrderStockResult, lines: List<OrderStockListDetailResult>) {
        subscribe(mDataManager.saveOrderStock(order, lines)) { view?.showSaved(it) }
    }

    private fun <T : Any> subscribe(observable: Observable<T>, onNext: (T) -> Unit) {
        mDisposables.add(observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { view?.showError(it.getMessageError(mContext)) }, onNext = onNext))
    }

    override fun detachView() {
        // Cleared before super.detachView, so no pending result reaches the view while it
        // detaches.
        mDisposables.clear()
        super.detachView()
    }
}
