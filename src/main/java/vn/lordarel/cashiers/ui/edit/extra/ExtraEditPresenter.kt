/*
 * Runs each DataManager call for extras on the io scheduler and handles results on the main
 * thread. Each subscription goes into one CompositeDisposable cleared on detach. Any error goes to
 * view.showMessageError and skips the success path. After a save or delete, it shows a success
 * toast, reloads the whole list and then runs the caller's done.
 */
package vn.lordarel.cashiers.ui.edit.extra

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.Extra
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class ExtraEditPresenter @Inject constructor(private val dataManager: DataManager) : ExtraEditContract.Presenter() {
    private val mDisposables = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        mDisposables.clear()
    }

    private fun <T : Any> Observable<T>.subscribeOnMain(onNext: (T) -> Unit) = mDisposables.add(
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = onNext, onError = { view.showMessageError(it) })
    )

    override fun loadExtras() {
        dataManager.extras.subscribeOnMain { view.showExtras(it) }
    }

    /** Saves the extra on the server, loads the list again and hands done the extra as stored. */
    override fun addOrUpdateExtra(extra: Extra, done: (Extra) -> Unit) {
        dataManager.addOrUpdateExtra(extra).subscribeOnMain {
            view.showToast(R.string.cap_nhat_du_lieu_thanh_cong, false, 2)
            // The list is reloaded after every change rather than patched, so it shows what the
            // server holds.
            loadExtras()
            done(it)
        }
    }

    override fun deleteExtra(extra: Extra, done: () -> Unit) {
        // The delete emits no item, so andThen adds a single Unit; that gives subscribeOnMain an
        // onNext to run once the delete completes.
        dataManager.deleteExtra(extra.id).andThen(Observable.just(Unit)).subscribeOnMain {
            view.showToast(R.string.xoa_du_lieu_thanh_cong, false, 2)
            loadExtras()
            done()
        }
    }
}
