/*
 * Loads print codes in the background and filters them by search text on the main thread.
 * getDataPrintCode stores each emitted list in listPrintCode and shows it. filterDataPrintCode
 * matches every debounced query against that stored list and passes the result to the caller's
 * callback. Both subscriptions share one CompositeDisposable, which detachView clears.
 */
package vn.lordarel.cashiers.ui.edit.temp.printcode

import androidx.appcompat.widget.SearchView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.PrintCode
import vn.lordarel.cashiers.ui.custom.text.RxSearchObservable
import vn.lordarel.cashiers.ui.edit.temp.TempActivity

class TempPrintCodePresenter @Inject constructor(private val dataManager: DataManager)
    : TempPrintCodeContract.Presenter() {
    private val mDisposables: CompositeDisposable? by lazy { CompositeDisposable() }
    /**
     * Set by getDataPrintCode's onNext. The filter reads it, so a search that fires before the
     * first emission finds nothing.
     */
    var listPrintCode: List<PrintCode> = emptyList()

    override fun detachView() {
        super.detachView()
        // clear() disposes the current subscriptions but leaves the container usable, so calls
        // made after a later reattach can still add to it.
        mDisposables?.clear()
    }

    override fun getDataPrintCode(activity: TempActivity) {
        mDisposables?.add(dataManager.getDataPrintTempCode(activity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = {},
                        onNext = {
                            this.listPrintCode = it
                            view.showDataPrintCode(this.listPrintCode)
                        },
                        onComplete = {

                        }
                ))
    }

    override fun filterDataPrintCode(searchView: SearchView, activity: TempActivity, action: ((listFilter: List<PrintCode>) -> Unit)) {
        // The 100 ms debounce turns fast typing of "a" then "ab" into one query, "ab".
        // distinctUntilChanged drops a query equal to the one before it.
        mDisposables?.add(RxSearchObservable.fromView(searchView)
                .debounce(100, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = {},
                        onNext = { keySearch ->
                            val listFilter = listPrintCode.filter {
                                // Lower-casing both sides makes the match case-insensitive, so
                                // "AB" matches code "xab1". An empty query matches every code.
                                it.code.toLowerCase().contains(keySearch.toLowerCase())
                            }
                            action(listFilter)
                        },
                        onComplete = {

                        }
                )
        )
    }
}
