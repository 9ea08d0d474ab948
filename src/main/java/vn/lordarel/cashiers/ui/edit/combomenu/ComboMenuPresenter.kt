/*
 * Loads combos and their components from DataManager on the io scheduler and handles results on
 * the main thread. Every subscription goes into one CompositeDisposable, which is cleared on
 * detach, and every error goes to view.showMessageError. combo and components are shared state:
 * show sets both after each load or save, the view edits components in place, and saveComponents
 * sends them.
 */
package vn.lordarel.cashiers.ui.edit.combomenu

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.ComponentsDetail
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class ComboMenuPresenter @Inject constructor(private val dataManager: DataManager) : ComboMenuContract.Presenter() {
    private val mDisposables = CompositeDisposable()

    /** The combos, the one shown, and its components as the user changes them. */
    var combos: List<Product> = listOf()
    var combo: Product? = null
    var components: MutableList<ComponentsDetail> = mutableListOf()

    override fun detachView() {
        super.detachView()
        // Cleared after detaching, so streams still running are cut off and their onNext never
        // calls the view.
        mDisposables.clear()
    }

    private fun <T : Any> Observable<T>.subscribeOnMain(onNext: (T) -> Unit) = mDisposables.add(
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = onNext, onError = { view.showMessageError(it) })
    )

    override fun loadCombos() {
        dataManager.combos.subscribeOnMain {
            combos = it
            // The first combo is loaded only while none is chosen and the list isn't empty. An
            // empty list leaves the screen blank.
            if (combo == null && it.isNotEmpty()) loadComponents(it[0])
        }
    }

    override fun loadComponents(combo: Product) {
        dataManager.getComboComponents(combo.safeId).subscribeOnMain { show(combo, it) }
    }

    override fun saveComponents() {
        // Nothing is saved before a combo has been loaded.
        val combo = combo ?: return
        dataManager.saveComboComponents(combo.safeId, components).subscribeOnMain {
            view.showToast(R.string.cap_nhat_du_lieu_thanh_cong, false, 2)
            // The components the server returns replace the local ones, so later edits start from
            // what was stored.
            show(combo, it)
        }
    }

    private fun show(combo: Product, components: List<ComponentsDetail>) {
        // Set before the view is told, so a save or a combo dialog opened next sees this combo.
        this.combo = combo
        this.components = components.toMutableList()
        view.showComponents(combo, components)
    }
}
