/*
 * Loads paged order-stock lists and supplier lists through DataManager for the order-stock list
 * screen, and turns SearchView text into an OData Code filter. loadOrderStock fetches one page on
 * an IO thread and, when sorting by document date, rebuilds it into date groups, each led by a
 * GroupOrderStock header. On the main thread it hands the items to the view and records the server
 * total and the loaded row count. searchOrderStock debounces typed text and passes a filter string
 * back to the view. Every subscription shares one CompositeDisposable, which detachView clears.
 */
package vn.lordarel.cashiers.ui.orderstockv2.fragment.overall

import android.content.Context
import androidx.appcompat.widget.SearchView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import timber.log.Timber
import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.GroupOrderStock
import vn.lordarel.cashiers.data.model.OrderStock
import vn.lordarel.cashiers.data.model.OrderStockAny
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.data.model.SearchPage
import vn.lordarel.cashiers.data.model.SupplierResult
import vn.lordarel.cashiers.ui.custom.text.RxSearchObservable
import vn.lordarel.cashiers.util.extension.convertTimeZoneToDateString
import vn.lordarel.cashiers.util.extension.convertToDate
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashierspos365.injection.ApplicationContext

/**
 * Typed text for an OData string literal in a filter that goes into the URL as it is: its quotes
 * are doubled, then it is URL-encoded.
 */
internal fun filterText(text: String): String = URLEncoder.encode(text.replace("'", "''"), "UTF-8")

class OrderStockListPresenter @Inject
constructor(private val mDataManager: DataManager, @ApplicationContext private val mContext: Context)
    : OrderStockListContract.Presenter() {
    // Load, search and supplier subscriptions are collected here, and dropped when the view goes.
    private val mDisposables: CompositeDisposable by lazy { CompositeDisposable() }
    // Position just past the last fetched row: the page's raw result count plus the offset it was
    // requested at, so offset 20 with 15 results gives 35.
    var countLoaded: Int = 0
    // Count reported by the server for the last page, as opposed to the rows actually fetched so
    // far.
    var totalItem: Int = 0
    // Raw response of the latest load, assigned inside map on the IO thread before the grouped
    // copy reaches the view.
    var orderStock: OrderStock =
        OrderStock()
    // The list as handed to the view, with header items included when grouped.
    private var orderStockAny: OrderStockAny =
        OrderStockAny()

    var listSupplier: MutableList<SupplierResult> = arrayListOf()

    // Clearing after super.detachView stops pending requests from calling back into a view that is
    // gone, and unlike dispose it leaves the container able to take new subscriptions later.
    override fun detachView() {
        super.detachView()
        mDisposables.clear()
    }

    // isFirst selects the progress style and is passed on to the view with the results; filter
    // goes into SearchPage unchanged, so callers must pass text that is already escaped.
    override fun loadOrderStock(
        offset: Int, isFirst: Boolean, productCode: String?, filter: String, orderbyDocumentDate: Boolean
    ) {
        view.showProgress(isFirst)
        if ((mContext as CashierApplication).isOnline()) {
            var orderByString: String? = null
            if (orderbyDocumentDate)
                // Descending date order is what makes the grouped headers below run newest day
                // first.
                orderByString = "DocumentDate desc "
            val observable = mDataManager.getListOrderStock(
                SearchPage(0, offset, filter, 1, null)
                , productCode, orderByString
            )
                .map {
                    var listAll: MutableList<Any> = arrayListOf()
                    // countLoaded is later derived from orderStock's results, in either order.
                    orderStock = it
                    if (orderbyDocumentDate) {
                        val resultsOrderStock = it.results
                        // Group results by date, with a header item before each group
                        val resultsGroupBy: Map<String, List<OrderStockResult>> =
                            resultsOrderStock.groupBy {result->
                                if(result.documentDate.isNullOrEmpty())
                                    ""
                                else {
                                    // Results with no document date all share the empty key and
                                    // end up under one header whose date is null.
                                    convertTimeZoneToDateString(result.documentDate)
                                }
                            }
                        // groupBy keeps keys in order of first appearance, so sorted input stays
                        // sorted. For example, rows dated 5, 5 and 4 yield header(5, 2), two rows,
                        // header(4, 1), one row.
                        for ((key, values) in resultsGroupBy) {
                            val datetime: Date? = if (key.isNullOrEmpty()) {
                                null;
                            } else
                                convertToDate(key);

                            val header =
                                GroupOrderStock(
                                    datetime,
                                    values.size
                                )
                            listAll.add(header)
                            listAll.addAll(values)
                        }
                        it.cloneToOrderStockAny(listAll)
                    } else{
                        // Without date ordering the results are shown as they come, with no
                        // headers.
                        listAll = it.results as MutableList<Any>
                        it.cloneToOrderStockAny(listAll)
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

            // In onNext, countLoaded uses orderStock.results, which holds only real rows, not
            // it.result, which also counts headers. An error only shows a toast, and
            // onCompleteLoad runs only on completion.
            mDisposables.add(observable.subscribeBy(
                onError = {
                    Timber.e("loadOrderStock onError: ${it.message}")
                    view.parent.showToast(it.getMessageError(view.parent), false, 1)
                },
                onComplete = {
                    Timber.e("loadOrderStock onComplete")
                    onCompleteLoad()
                },
                onNext = {
                    Timber.e("loadOrderStock onNext")
                    onNextLoad(it, isFirst)
                    orderStockAny = it
                    totalItem = it.count
                    countLoaded = orderStock.results.size + offset
                }
            ))
        } else {
            view.parent.showMessageCheckInternet()
        }
    }

    private fun onNextLoad(items: OrderStockAny, isFirst: Boolean) {
        // An empty page is how the view learns there is nothing more to load.
        val isLoadAll = items.result.isEmpty()
        view.showOrderStockList(items.result, isFirst)
        view.updateUiByResult(isLoadAll, isFirst)
    }

    private fun onCompleteLoad() {
        view.showProgress(false)
        view.showRefreshing(false)
    }

    // The 600 ms debounce waits for a pause in typing, and distinctUntilChanged skips text equal
    // to the last emitted query, so retyping the same value does not refilter.
    override fun searchOrderStock(searchView: SearchView) {
        val observable = RxSearchObservable.fromView(searchView)
            .debounce(600, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        mDisposables.add(observable.subscribeBy(
            onError = {
                Timber.e("searchOrderStock onError: ${it.message}")
            },
            onComplete = {
                Timber.e("searchOrderStock onComplete")
            },
            onNext = {
                Timber.e("searchOrderStock onNext")
                val escaped = filterText(it)
                view.filter("substringof('$escaped',Code)")
            }
        ))
    }

    // Results go to actionDone rather than to the view, so each caller decides how to show
    // suppliers.
    override fun loadSupplierList(keySearch: String, offset: Int, actionDone: (List<SupplierResult>) -> Unit) {
        if ((mContext as CashierApplication).isOnline()) {
            var searchString = ""
            // An empty key leaves searchString empty, which requests suppliers with no filter.
            if (keySearch != "") {
                // Single quotes are doubled to keep the text inside the OData string literal
                val escaped = keySearch.replace("'", "''")
                // The text matches when it appears in Code, Name or Phone. Unlike filterText,
                // nothing here is URL-encoded.
                searchString = "substringof('$escaped',Code)+or+substringof('$escaped',Name)+or+substringof('$escaped',Phone)"
            }
            val observable = mDataManager.getSupplierList(
                SearchPage(
                    0, offset, searchString, 1, null
                ), 2, null
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

            mDisposables.add(observable.subscribeBy(
                onError = {
                    Timber.e("onError getSupplier ${it.message}")
                    view.parent.showToast(it.getMessageError(view.parent), false, 1)
                },
                onComplete = {
                    Timber.e("onComplete getSupplier")
                },
                onNext = {
                    actionDone(it.results)
                }
            ))
        } else {
            // Offline, actionDone is never invoked, so callers get no empty list.
            view.parent.showMessageCheckInternet()
        }
    }
}
