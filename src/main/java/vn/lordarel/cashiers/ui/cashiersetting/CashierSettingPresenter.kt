package vn.lordarel.cashiers.ui.cashiersetting

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import timber.log.Timber
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class CashierSettingPresenter @Inject constructor(private val dataManager: DataManager) : CashierSettingContract.Presenter() {
    private val mDisposables = CompositeDisposable()
    private val pageLoads = CompositeDisposable()

    /** The server's product order, taken before any page is read (the device's copy when that fails). */
    private var positionLoad: Completable = Completable.complete()

    private var listProduct: List<Any> = listOf()

    override fun detachView() {
        super.detachView()
        mDisposables.clear()
        pageLoads.clear()
    }

    override fun getListPosition() {
        positionLoad = dataManager.loadProductPositions().doOnError { Timber.e(it) }.onErrorComplete().cache()
        mDisposables.add(positionLoad.subscribeOn(Schedulers.io()).subscribe())
    }

    override fun getCategory() {
        mDisposables.add(
            dataManager.getCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { view.showCategoryList(it) }, onError = { Timber.e(it) })
        )
    }

    /** A load from 0 starts the list again: pages still loading for the old one are dropped. */
    override fun getListMenu(offset: Int) {
        if (offset == 0) pageLoads.clear()
        pageLoads.add(
            positionLoad.andThen(dataManager.getProductsInPosition(offset))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { view.showListMenu(it, offset == 0) }, onError = { Timber.e(it) })
        )
    }

    /** The screen only moved the row: the move is made in its list here. */
    override fun changePositionProduct(list: MutableList<Any>, fromPos: Int, toPos: Int) {
        list.add(toPos, list.removeAt(fromPos))
        listProduct = list
    }

    override fun saveListPosition(callback: (Boolean) -> Unit) {
        val ids = listProduct.filterIsInstance<Product>().map { it.safeId }
        mDisposables.add(
            dataManager.saveProductPositions(ids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onComplete = { callback(true) }, onError = { Timber.e(it); callback(false) })
        )
    }

    override fun resetProductPosition() {
        mDisposables.add(
            dataManager.resetProductPositions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onComplete = { view.updateUIAfterReset(true) }, onError = { Timber.e(it); view.updateUIAfterReset(false) })
        )
    }
}
