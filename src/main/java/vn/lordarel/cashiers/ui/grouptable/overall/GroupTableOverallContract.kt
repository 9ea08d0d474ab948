/*
 * Pairs the table-group list screen with its presenter. The presenter loads groups by search key,
 * adds a group and then runs a callback, and wires a search box. The view gets the list, progress
 * and the empty state, with isFirst marking a fresh list rather than an appended page.
 */
package vn.lordarel.cashiers.ui.grouptable.overall

import androidx.appcompat.widget.SearchView
import vn.lordarel.cashiers.data.model.RoomGroup
import vn.lordarel.cashierspos365.ui.basic.BaseActivity
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object GroupTableOverallContract {
    interface View : MvpView {
        val parent: BaseActivity

        fun displayProgress(isShow: Boolean)

        fun displayRefreshing(isShow: Boolean)

        fun showGroupTableList(isFirst: Boolean, list: List<RoomGroup>)

        fun updateUiByResult(isEmpty: Boolean, isFirst: Boolean)
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun loadTableGroup(isFirst: Boolean, keySearch: String)
        abstract fun addNewTableGroup(roomGroup: RoomGroup, action: () -> Unit)
        abstract fun searchTableGroup(searchView: SearchView)
    }
}
