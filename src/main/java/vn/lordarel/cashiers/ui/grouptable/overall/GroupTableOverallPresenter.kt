/*
 * Loads the room groups for the group-table screen, filters them by search text and passes them to
 * the view; it also adds new groups. A load keeps groups whose name contains the key, fills in
 * each group's room count, reverses the order and hands the list to the view on the main thread.
 * Search text from a SearchView is debounced and fed into the same load path. A new group is sent
 * to the remote source first and then stored locally. All subscriptions share one composite, which
 * detachView clears.
 */
package vn.lordarel.cashiers.ui.grouptable.overall

import android.content.Context

import androidx.appcompat.widget.SearchView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import timber.log.Timber

import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.RoomGroup
import vn.lordarel.cashiers.ui.custom.text.RxSearchObservable
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashierspos365.injection.ApplicationContext

/**
 * The context must be the CashierApplication instance, because addNewTableGroup casts it to check
 * connectivity.
 */
class GroupTableOverallPresenter @Inject constructor(private val mDataManager: DataManager,
                                                     @param:ApplicationContext private val context: Context) : GroupTableOverallContract.Presenter() {
    /**
     * Holds every subscription started here so they can be cancelled together; clear() rather than
     * dispose() leaves it usable afterwards.
     */
    private val mDisposables: CompositeDisposable by lazy { CompositeDisposable() }

    override fun loadTableGroup(isFirst: Boolean, keySearch: String) {
        // Matching ignores case and drops groups with a null name, and an empty key matches every
        // named group; with key "fl", "Floor 1" stays and "Garden" is removed.
        mDisposables.add(mDataManager.roomGroups
                .map { roomGroups -> roomGroups.filter { it.name?.contains(keySearch, true) ?: false } }
                .map { roomGroups ->
                    // Count the rooms of each group before showing the list
                    roomGroups.forEach { roomGroup ->
                        roomGroup.countRoom = mDataManager.getRooms(roomGroup.id, "").blockingFirst().size
                    }
                    // Room counts come from a blocking call, which runs on the io scheduler chosen
                    // by subscribeOn; the list is then reversed, so [G1, G2, G3] is shown as [G3,
                    // G2, G1].
                    return@map roomGroups.reversed()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onNext = {
                            Timber.e("loadTableGroup onNext $it")
                            onNextLoad(it, isFirst)
                            view.displayRefreshing(false)
                        },
                        onError = {
                            Timber.e("loadTableGroup onError ${it.message}")
                            onCompleteLoad()
                        },
                        onComplete = {
                            Timber.e("loadTableGroup onComplete")
                            onCompleteLoad()
                        }
                ))
    }

    override fun addNewTableGroup(roomGroup: RoomGroup, action: () -> Unit) {
        if ((context as CashierApplication).isOnline()) {
            // The group returned by the remote add is the one inserted locally, and action runs on
            // the main thread for each inserted result; errors show a toast built from the
            // exception.
            mDisposables.add(mDataManager.addNewRoomGroup(roomGroup)
                    .flatMap<RoomGroup> { mDataManager.insertRoomGroup(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(
                            onNext = { action() },
                            onError = {
                                it.printStackTrace()
                                Timber.e("addNewRoomGroup onError $Unit")
                                (view.parent.showToast(it.getMessageError(view.parent), false, 1))
                            },
                            onComplete = {}
                    ))
        } else
            view.parent.showMessageCheckInternet()
    }


    override fun searchTableGroup(searchView: SearchView) {
        // A query must stay unchanged for 600 ms and differ from the previous one before it starts
        // a load with isFirst set, so fast typing gives one load per pause.
        mDisposables.add(RxSearchObservable
                .fromView(searchView)
                .debounce(600, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onNext = {
                            Timber.e("searchTableGroup onNext")
                            loadTableGroup(true, it)
                        },
                        onError = { Timber.e(it) },
                        onComplete = {}
                ))
    }

    private fun onNextLoad(result: List<RoomGroup>, isFirst: Boolean) {
        val isEmpty = result.isEmpty()
        view.showGroupTableList(isFirst, result)
        view.updateUiByResult(isEmpty, isFirst)
    }

    /**
     * Called on both error and completion, so the progress and refresh indicators are hidden
     * however the load ends.
     */
    private fun onCompleteLoad() {
        view.displayProgress(false)
        view.displayRefreshing(false)
    }

    override fun detachView() {
        super.detachView()
        mDisposables.clear()
    }
}
