/*
 * Loads the print codes into memory and then filters that in-memory list each time the search text
 * changes. getDataPrintCode fills listPrintCode, and filterDataPrintCode only reads it and never
 * reloads, so a search matches nothing until the first load has emitted. Both subscriptions are
 * held in one CompositeDisposable, and detachView clears it.
 */
package vn.lordarel.cashiers.ui.edit.temp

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
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class TempPresenter @Inject constructor(private val dataManager: DataManager) : TempContract.Presenter() {
    private val mDisposables: CompositeDisposable by lazy { CompositeDisposable() }

    /**
     * Set by the onNext in getDataPrintCode. Before the first emission it is empty, so filtering
     * finds codes once that load has delivered.
     */
    var listPrintCode: List<PrintCode> = emptyList()

    override fun detachView() {
        super.detachView()
        // clear() disposes the running subscriptions but leaves the container usable, so a view
        // attached later can add new ones to it.
        mDisposables.clear()
    }

    /**
     * Each emission replaces listPrintCode as a whole. An error or a completion leaves the last
     * list that was delivered in place.
     */
    override fun getDataPrintCode(activity: TempActivity) {
        mDisposables.add(
            dataManager.getDataPrintTempCode(activity)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(
                            onError = {
                            },
                            onComplete = {
                            },
                            onNext = {
                                listPrintCode = it
                            }
                    )
        )
    }

    /**
     * Debouncing by 100 ms means fast typing triggers one filter after a pause, and
     * distinctUntilChanged skips text that is the same as the previous text. The result is passed
     * to action on the main thread.
     */
    override fun filterDataPrintCode(searchView: SearchView, activity: TempActivity, action: (List<PrintCode>) -> Unit) {
        mDisposables.add(
            RxSearchObservable.fromView(searchView)
                .debounce(100, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = {},
                    onComplete = {
                    },
                    onNext = { keySearch ->
                        // Keep the print codes whose code contains the search text, ignoring case
                        listPrintCode.filter {
                            // Both sides are lowercased. For example, "ab" matches the code "AB12"
                            // but not "X1". Empty search text matches every code, because
                            // contains("") is true.
                            it.code.toLowerCase().contains(keySearch.toLowerCase())
                        }.let {
                            action(it)
                        }

                    })
        )
    }


}
