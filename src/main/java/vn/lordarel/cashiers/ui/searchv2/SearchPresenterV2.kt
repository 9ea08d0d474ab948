/*
 * Presenter for a product search screen. It turns the search box text into a category list, loads
 * product pages from an online source with offline data as a fallback, and keeps a local list of
 * chosen products, chooseSession. Product loads go from loadProductsByCategoriesId or
 * loadProductsByKeyword into loadProducts, then to getProductOnline, then
 * mergeStateItemWhenSearch, then the view. Quantity edits go through handlerChangeData to
 * addNewProduct or deleteProductInChooseSession. Subscriptions live in two CompositeDisposables,
 * and both are cleared on detach. searchView must be assigned before loadCategories runs.
 */
package vn.lordarel.cashiers.ui.searchv2

import android.content.Context
import android.widget.EditText

import androidx.appcompat.widget.SearchView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import timber.log.Timber

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.Categorie
import vn.lordarel.cashiers.data.model.OnlinePageProduct
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.ServeEntities
import vn.lordarel.cashiers.ui.custom.text.RxSearchObservable
import vn.lordarel.cashiers.ui.searchv2.fragment.SearchPageFragmentV2
import vn.lordarel.cashierspos365.injection.ApplicationContext
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class SearchPresenterV2 @Inject constructor(private val mDataManager: DataManager, @param:ApplicationContext private val mContext: Context) : SearchContractV2.Presenter() {

    lateinit var editSearch: EditText
    /**
     * Set false in attachView and true in detachView; only loadProducts checks it.
     */
    private var isDetachView = false
    /**
     * lateinit: reading it in loadCategories before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var searchView: SearchView
    /**
     * Per-request subscriptions: product loads, total counts and item state updates. A keyword
     * search or detach clears them.
     */
    private val mDisposables: CompositeDisposable by lazy {
        CompositeDisposable()
    }
    /** What lives as long as the view; a keyword search, which clears mDisposables, leaves it. */
    private val mDisposablesView: CompositeDisposable by lazy {
        CompositeDisposable()
    }
    private val mPublishSubject: PublishSubject<Unit> by lazy {
        PublishSubject.create<Unit>()
    }

    var isZinClick: Boolean = true
    /**
     * Chosen products, newest first, because addNewProduct inserts at index 0.
     * deleteProductInChooseSession replaces this list with a new instance, so nothing should keep
     * a reference to the old one.
     */
    var chooseSession = mutableListOf<Product>()

    override fun attachView(view: SearchContractV2.View) {
        super.attachView(view)
        isDetachView = false
        // Kept in mDisposablesView, so this debounced subscription to mPublishSubject lives until
        // detachView.
        mDisposablesView.add(mPublishSubject.debounce(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { Timber.e(it) },
                        onComplete = {},
                        onNext = {}
                ))
    }

    override fun detachView() {
        super.detachView()
        isDetachView = true
        // clear() rather than dispose() keeps both containers usable, so the presenter can be
        // attached again later.
        mDisposables.clear()
        mDisposablesView.clear()
    }

    override fun loadCategories() {
        // The 100 ms debounce plus distinctUntilChanged means that typing "ab" and erasing back to
        // "ab" within the window emits nothing new.
        val categorieDebounce = RxSearchObservable.fromView(searchView)
            .debounce(100L, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()

        val categorieSwitchMap: Observable<MutableList<Categorie>> =
            categorieDebounce.switchMap {
                if (it.isEmpty()) {
                    // Empty text restores the full category list. Because this runs inside
                    // switchMap after debounce, the call executes on the debounce scheduler.
                    Observable.fromArray(mDataManager.getFullCategory())
                } else {
                    // Non-empty text yields a one-item list holding a Categorie built from the
                    // tim_kiem string and the typed text.
                    Observable.fromArray(
                        mutableListOf(
                            Categorie(
                                0,
                                mContext.getString(R.string.tim_kiem),
                                -1,
                                true,
                                it
                            )
                        )
                    )
                }
            }

        // Held in mDisposablesView, so clearing mDisposables for a keyword search leaves category
        // updates running.
        mDisposablesView.add(categorieSwitchMap.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Timber.e(it) },
                onComplete = {},
                onNext = {
                    Timber.e("loadCategories: onNext")
                    view.showCategories(it)
                }
            ))
    }


    private fun getProductOnline(
        categoryId: Int,
        offset: Int,
        filter: String
    ): Observable<OnlinePageProduct> {
        // Fetches PAGE_SIZE items starting at offset. The second argument is always 0 here.
        return mDataManager.getProductOnline(categoryId, 0, DataManager.PAGE_SIZE, offset, filter)
    }

    override fun loadProductsByCategoriesId(page: SearchPageFragmentV2, categoriesId: Int, offset: Int,getAllProduct: Boolean) {
        // The empty keyword makes loadProducts treat this as a category browse, not a search.
        loadProducts(page, categoriesId, "", offset,getAllProduct)
    }

    override fun loadProductsByKeyword(page: SearchPageFragmentV2, keySearch: String, offset: Int,getAllProduct: Boolean) {
        // Keyword searches always use category id 0.
        loadProducts(page, 0, keySearch, offset,getAllProduct)
    }

    override fun loadProducts(page: SearchPageFragmentV2, categoriesId: Int, keySearch: String, offset: Int    ,getAllProduct: Boolean) {
        // Once detached, no new load starts.
        if (isDetachView) return
        val isSearch = keySearch.isNotEmpty()
        view.updateUISearchAction(isSearch)
        if (isSearch){
            // A new keyword cancels every pending request in mDisposables, so results for an older
            // keyword cannot reach the view. Category loads do not clear it, so several pages can
            // load at once.
            mDisposables.clear()
        }
        // The offline source is picked before the online call. getAllProduct selects the overload
        // without the extra 1 argument.
        val dataOffline = when {
            getAllProduct -> mDataManager.getProduct(
                categoriesId,
                keySearch,
                offset,
                true
            )
            else -> mDataManager.getProduct(
                categoriesId,
                1,
                keySearch,
                offset,
                true
            )
        }

        getProductOnline(categoriesId, offset, keySearch)
            .map {
                it.results.toMutableList()
            }
            .onErrorResumeNext(dataOffline)
            .map {
                // Copies chosen quantities onto the fetched items so the list shows what is
                // already selected.
                mergeStateItemWhenSearch(this.getMapChooseSession(),it);
            }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .run {
                mDisposables.add(
                    this.subscribeBy(
                        onError = {
                            Timber.e("getProduct onError ${it.message}")
                        },
                        onComplete = {},
                        onNext = {
                            Timber.e("loadProducts onNext $it")
                            val isEmpty =  it.isEmpty()
                            val isFirstPage = offset <= 0
                            when {
                                isEmpty -> view.showProductsEmpty(page,isFirstPage)
                                else -> view.showProducts(page, it)
                            }
                            view.updateUISearchResult(page,isEmpty,isFirstPage)
                            view.updateMenuTotalCountInSessionSearch();
                        }
                    )
                )
            }
    }

    override fun updateTotalCountProduct(products: Map<Int, Product>) {
        // Sums the quantities on the io scheduler. For example, values of 2.0 and 1.5 send 3.5 to
        // updateMenuTotalCount, and an empty map sends 0.0.
        val disposable = Observable.fromArray(products.toList())
            .flatMap {
                Observable.fromIterable(it)
            }
            .map {
                it.second.quantity
            }
            .toList()
            .map {
                it.sum()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Timber.e("updateTotalCountProduct onError: ${it.message}")
                },
                onSuccess = { total ->
                    Timber.e("updateTotalCountProduct onSuccess: $total")
                    view.updateMenuTotalCount(total)
                }
            )
        // A keyword search or detach cancels this update before it reaches the view.
        mDisposables.add(disposable)
    }

    override fun updateStateChooseItemProduct(
        page: SearchPageFragmentV2,
        products: MutableList<in Any>,
        sessionProducts: Map<Int, ServeEntities>
    ) {
        // Items are changed in place. The collected list of Unit only signals that the work is
        // done before the view refresh.
        val quantityUpdates = Observable.fromArray(products.toList())
            .flatMap {
                Observable.fromIterable(it)
            }
            .map {
                // A non-Product element makes this cast throw. The stream then ends in the logged
                // onError and updateStateItemInList is never called.
                it as Product
            }
            .filter {
                // Only items still at quantity 0.0 that have a session entry take that entry's
                // itemCount. Items with a nonzero quantity are left alone.
                sessionProducts[it.safeId] != null && it.quantity == 0.0
            }
            .map {
                val session = sessionProducts[it.safeId]
                it.quantity = session?.itemCount ?: 0.0
            }

        quantityUpdates
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Timber.e("updateStateChooseItemProduct: ${it.message}") },
                onSuccess = {
                    Timber.e("onSuccess")
                    view.updateStateItemInList(page)
                }
            ).run {
                mDisposables.add(this)
            }
    }

    override fun mergeStateItemWhenSearch(
        sessionProducts: Map<Int, Product>,
        dataSearch: MutableList<Product>
    ) : MutableList<Product>{
        // Mutates the given items and returns the same list. Items without a session entry keep
        // their own values.
        dataSearch.forEach {
            val sessionItem = sessionProducts[it.safeId]
            if (sessionItem != null) {
                it.quantity = sessionItem.quantity
                // For example, a session quantity of 3.0 sets quantity 3.0 and choose true; a
                // session quantity of 0.0 sets choose false.
                it.choose = (sessionItem.quantity > 0)
            }
        }
        return dataSearch;
    }

    override fun updateStateItemWhenSwipePager(  page: SearchPageFragmentV2,products: MutableList<in Any>) {
        // Unlike updateStateChooseItemProduct, this skips elements that are not a Product and
        // overwrites every matched quantity. It reads chooseSession through getMapChooseSession,
        // which is rebuilt on each call.
        val quantityUpdates = Observable.fromArray(products.toList())
            .flatMapIterable {
                it
            }
            .filter {
                it is Product
            }
            .map {
                it as Product
            }.filter {
                this.getMapChooseSession()[it.safeId] != null
            }
            .map {
                val sessionItem = this.getMapChooseSession()[it.safeId]
                sessionItem?.let { session -> it.quantity = session.quantity }
            }

        quantityUpdates
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Timber.e("updateStateItemWhenSwipePager: ${it.message}") },
                onSuccess = {
                    Timber.e("onSuccess")
                    view.updateStateItemInList(page)
                }
            ).run {
                mDisposables.add(this)
            }
    }

    override fun loadDelayDataDebounce(action: () -> Unit) {
        // action runs right away, on the caller's thread. Only its Unit result is pushed into the
        // subject, so the debounce does not delay the action itself.
        mPublishSubject.onNext(action.invoke())
    }

    override fun loadDelayData(action: () -> Unit) {
        // The timer is not added to any CompositeDisposable, so detachView does not cancel it and
        // action can still run afterwards.
        Observable.timer(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { Timber.e(it) },
                        onComplete = { action.invoke() },
                        onNext = {}
                )
    }


    /**
     * Merges the chosen products with the same safe id into one copy
     * whose quantity is the total quantity less the total processed.
     */
    override fun getMapChooseSession(): HashMap<Int, Product> {
        // Groups a snapshot copy of the list. For example, entries for id 5 with quantity 3 and
        // processed 1, plus quantity 2 and processed 0, merge into one copy with quantity 4 and
        // processed 0.
        val mutableListServes = chooseSession.toMutableList()
        mutableListServes.asSequence().groupBy {
            it.safeId
        }.map {
            var totalCount: Double = 0.0;
            it.value.forEach {
                totalCount += it.quantity
            }
            var totalRefund: Double = 0.0;
            it.value.forEach {
                totalRefund += it.processed
            }
            it.value.first().copy(
                quantity = (totalCount - totalRefund),
                processed = 0.0
            );
        }.let {
            // associateBy builds a LinkedHashMap, which extends HashMap, so this cast succeeds.
            return it.associateBy(Product::safeId) as HashMap<Int, Product>
        }
    }

    override fun handlerChangeData(product: Product) {
        product.quantity.let { quantity ->
            when {
                // A positive quantity adds or updates the session entry. Zero or a negative value
                // removes it. Either way the menu count is refreshed afterwards.
                quantity > 0 -> addNewProduct(product)
                else -> deleteProductInChooseSession(product)
            }
        };
        view.updateMenuTotalCountInSessionSearch()
    }

    override fun deleteProductInChooseSession(product: Product) {
        product.quantity.let { quantity ->
            when {
                // Positive quantities fall through to the else branch and change nothing.
                quantity <= 0.0 -> {
                    val originalList = chooseSession.toMutableList()
                    val mutableList: List<Product> = originalList.asSequence().map {
                        when (it.id) {
                            product.id -> {
                                // apply mutates the stored Product object itself. Its quantity
                                // becomes the incoming value of 0 or less, so the filter below
                                // drops every entry with this id.
                                it.apply {
                                    it.quantity = product.quantity
                                }
                            }
                            else -> it
                        }
                    }.filter {
                        it.quantity > 0
                    }.toMutableList()
                    // The list is matched by id here, while getMapChooseSession groups by safeId.
                    chooseSession = mutableList.toMutableList()
                }
                else -> null
            }
        }
    }

    override fun addNewProduct(product: Product) {
        var currentIndex = -1
        // If several entries share the id, the last matching index wins.
        chooseSession.withIndex().forEach {
            when (it.value.id) {
                product.id -> {
                    currentIndex = it.index
                }
            }
        }
        currentIndex.let {
            if (it < 0) {
                // The passed object itself is stored, so later changes made to it by the caller
                // show up in the session.
                chooseSession.add(0, product)
            } else {
                val  currentProcessed: Double = chooseSession[currentIndex].processed;
                // The new quantity is the entry's processed plus the incoming quantity, not its
                // old quantity. For example, processed 1.0 and incoming 2.0 give 3.0, which
                // getMapChooseSession reports as 3.0 minus 1.0, or 2.0.
                val totalCount = currentProcessed + product.quantity;
                chooseSession[currentIndex].quantity =   totalCount;
            }
        }
    }
}
