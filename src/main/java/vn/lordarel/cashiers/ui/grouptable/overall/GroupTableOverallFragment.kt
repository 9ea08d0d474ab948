/*
 * Lists table groups as formatted strings in a plain ArrayAdapter. It asks
 * GroupTableOverallPresenter for the first page, using the search box's current query, on start,
 * on swipe refresh and after an add. The presenter answers through showGroupTableList and
 * updateUiByResult, and also receives the SearchView to wire. The presenter is attached in
 * setLayout and detached in onDestroyView.
 */
package vn.lordarel.cashiers.ui.grouptable.overall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.RoomGroup
import vn.lordarel.cashierspos365.ui.basic.BaseActivity
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * The table groups with their table counts, newest first; a search, and a form that adds one.
 */
class GroupTableOverallFragment : BaseFragment(), GroupTableOverallContract.View {
    @Inject
    lateinit var presenter: GroupTableOverallPresenter

    private lateinit var adapter: ArrayAdapter<String>

    override val parent: BaseActivity
        get() = baseActivity

    override fun createVariableStart(bundle: Bundle) {
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        baseActivity.activityComponent.inject(this)
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_group_table_overall, container, false)
    }

    override fun createVariableView(view: View, savedInstanceState: Bundle?) {
        // Created before anything calls showGroupTableList, which writes into it.
        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1)
        view.findViewById<ListView>(R.id.listGroupTableView).adapter = adapter
        view.findViewById<SwipeRefreshLayout>(R.id.refreshView).setOnRefreshListener { load() }
        view.findViewById<View>(R.id.btnAddGroupTable).setOnClickListener { showAddForm() }
        presenter.searchTableGroup(view.findViewById(R.id.searchGroupTableView))
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
        // The first load runs once the view is built, as load reads the search view's query.
        load()
    }

    override fun createVariableReload(bundle: Bundle) {
    }

    private fun load() {
        // Always a first page, so the list is replaced, filtered by whatever query the search box
        // holds.
        presenter.loadTableGroup(true, requireView().findViewById<SearchView>(R.id.searchGroupTableView).query.toString())
    }

    private fun showAddForm() {
        val nameView = EditText(requireContext())
        AlertDialog.Builder(requireContext()).setTitle(R.string.them_nhom_ban).setView(nameView)
            .setPositiveButton(R.string.luu) { _, _ ->
                presenter.addNewTableGroup(RoomGroup(name = nameView.text.toString())) {
                    // The presenter runs this after adding; reloading from the first page puts the
                    // new group in the list.
                    parent.showToast(R.string.them_moi_thanh_cong, false, 2)
                    load()
                }
            }
            .setNegativeButton(R.string.huy, null)
            .show()
    }

    /**
     * There is no separate dialog; progress is shown by the swipe indicator.
     */
    override fun displayProgress(isShow: Boolean) = displayRefreshing(isShow)

    override fun displayRefreshing(isShow: Boolean) {
        // The view may already be gone when a load answers; then nothing changes.
        view?.findViewById<SwipeRefreshLayout>(R.id.refreshView)?.isRefreshing = isShow
    }

    override fun showGroupTableList(isFirst: Boolean, list: List<RoomGroup>) {
        // A first page replaces the rows, and a later one is appended.
        if (isFirst) adapter.clear()
        adapter.addAll(list.map { getString(R.string.ff_nhom_ban, it.name, it.countRoom) })
    }

    override fun updateUiByResult(isEmpty: Boolean, isFirst: Boolean) {
        // The empty message shows only when the first page is empty; an empty later page just ends
        // the list.
        requireView().findViewById<View>(R.id.tvEmpty).visibility = if (isEmpty && isFirst) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        presenter.detachView()
        super.onDestroyView()
    }
}
