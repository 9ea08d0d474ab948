/*
 * Shows a paged list of stock orders and lets the user narrow it by search text, a date range, up
 * to two statuses, one supplier, a document code and a product code. The injected presenter does
 * all loading and calls back into the view methods here with each page. The fragment keeps the
 * chosen filter values in its fields and builds one query string from them when the filter dialog
 * is applied, then passes that string to the presenter along with the product code and the sort
 * choice. Endless scrolling asks for later pages starting at presenter.countLoaded, while a new
 * filter, a pull-to-refresh or a reload event clears the list and starts again at offset 0.
 */
package vn.lordarel.cashiers.ui.orderstockv2.fragment.overall

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.skydoves.powermenu.MenuAnimation
import com.skydoves.powermenu.PowerMenuItem

import java.util.Calendar
import java.util.Date

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_supplier_group_list.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.data.model.SupplierResult
import vn.lordarel.cashiers.ui.custom.popupMenu.PopupMenu
import vn.lordarel.cashiers.ui.custom.progress.model.LoadMore
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.custom.recycle.loadmore.OnEndlessScrolling
import vn.lordarel.cashiers.ui.edit.orderstockeditv2.adapter.SupplierFilterAdapter
import vn.lordarel.cashiers.ui.orderstockv2.OrderStockActivity
import vn.lordarel.cashiers.ui.orderstockv2.adapter.OrderStockAdapter
import vn.lordarel.cashiers.util.extension.convertToDateString
import vn.lordarel.cashiers.util.extension.convertToTimeZone
import vn.lordarel.cashiers.util.extension.filterStatus
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment
import vn.lordarel.cashierspos365.util.extension.convertDpToPixel

/**
 * Serves as the presenter's view and as the endless-scroll callback of its own list, so paging and
 * filtering both end in presenter.loadOrderStock.
 */
class OrderStockListFragment : BaseFragment(), OrderStockListContract.View, OnEndlessScrolling {

    @Inject
    lateinit var adapter: OrderStockAdapter

    @Inject
    lateinit var presenter: OrderStockListPresenter

    @Inject
    lateinit var bus: EventBus

    /**
     * Applied start of the date range; the date clauses are built only when both ends are set.
     */
    private var startDate: Date? = null
    /**
     * Applied end of the range; a date picked in the dialog is moved to 23:59:59 before it lands
     * here.
     */
    private var endDate: Date? = null
    /**
     * Chosen supplier as id and name: the id goes into the query and the name is shown again when
     * the dialog reopens.
     */
    private var supplierFilter: Pair<Int, String>? = null
    /**
     * Full query string last passed to the presenter; it is rebuilt from empty on each Apply and
     * set to empty by onReload.
     */
    private var mFilter = ""
    /**
     * Applied statuses as id and label; the dialog turns one or two of them into a status clause.
     */
    private var listStatusFilter: MutableList<Pair<Int, String>> = arrayListOf()
    /**
     * Kept only to refill the dialog field; the code reaches the query inside mFilter, not as its
     * own argument.
     */
    private var documentCodeFilter: String = ""
    /**
     * Unlike the document code, this value goes to the presenter as its own argument on every
     * load.
     */
    private var productCodeFilter: String = ""
    /**
     * True sorts by document date and false by creation date; a pick in the sort popup changes it
     * at once, before Apply is pressed.
     */
    private var orderbyDocumentDate = true

    /**
     * Built on first use only, so the item checked in it reflects orderbyDocumentDate at that
     * moment.
     */
    private val sortPopupMenu: PopupMenu by lazy {
        createPopupMenu()
    }

    private val layoutAnimation: LayoutAnimationController by lazy {
        // Resolved through parent, so it must first be read after the fragment is attached to its
        // activity.
        AnimationUtils.loadLayoutAnimation(parent, R.anim.zlayout_slide_to_right)
    }

    /**
     * Only the first sort item carries this tag, so the sort listener treats any other tag as
     * creation-date order.
     */
    val TAG_DOCUMENTDATE = 0

    private fun createPopupMenu(): PopupMenu {
        return PopupMenu(baseActivity).apply {
            this.createMenu(
                listOf(
                    PowerMenuItem(getString(R.string.ngay_nhap), orderbyDocumentDate, TAG_DOCUMENTDATE),
                    PowerMenuItem(getString(R.string.ngay_tao), !orderbyDocumentDate)
                )
            ).apply {
                setAnimation(MenuAnimation.DROP_DOWN)
                // The popup is 160 dp wide, turned into pixels for the current screen density.
                setWidth(160.convertDpToPixel(resources))
            }
        }
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The adapter, presenter and bus are lateinit, so injection has to run before attachView
        // or any other use of them.
        baseActivity.activityComponent.inject(this)
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_supplier_group_list, container, false)
    }

    override fun createVariableStart(bundle: Bundle) {

    }

    override fun createVariableView(view: View, savedInstanceState: Bundle?) {
        requireView().recycleList.setLayoutAnimation(layoutAnimation)
        // A tapped row opens its detail screen through the hosting activity.
        requireView().recycleList.setAdapter(adapter.listener {
            parent.goToFragmentDetail(it)
        })
        requireView().recycleList.initLinearLayoutManager(RecyclerView.VERTICAL, false)
        // This fragment is the scroll callback, so reaching the list end calls loadNextPage below.
        requireView().recycleList.setOnEndlessScrolling(this)
        requireView().swipeContainer.apply {
            setOnRefreshListener {

                // Re-runs the current query from offset 0, keeping every filter the user has
                // applied.
                filter(mFilter)
                resetEndless()
            }
        }
        requireView().addNewView.setOnClickListener {
            // Read permission is checked before create permission, so a user lacking both sees the
            // read message.
            if (!parent.getReadPermission()) {
                parent.showToast(getString(R.string.thong_bao_khong_co_quyen_xem_hang_hoa), false, 4)
            } else if (!parent.getCreatePermission()) {
                parent.showToast(getString(R.string.thong_bao_khong_co_quyen_su_dung), false, 4)
            } else {
                // An empty OrderStockResult opens the edit screen for a new order.
                parent.goToEditActivity(OrderStockResult())
            }
        }
    }

    override fun createVariableReload(bundle: Bundle) {

    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
        //Add menu
        setHasOptionsMenu(true)

        //Load first page when not restored from saved state
        if (savedInstanceState == null)
            // First page at offset 0 with no product code, an empty query and the current sort
            // order.
            presenter.loadOrderStock(0, true, null, "", orderbyDocumentDate)

        // EventBus throws when an already registered subscriber registers again, so the guard
        // keeps this safe when the view is recreated.
        if (!bus.isRegistered(this))
            bus.register(this)
    }

    override fun filter(filter: String) {
        // Clears the rows and the scroll state first, so the page that arrives replaces the list
        // instead of being added to it.
        resetEndless()
        mFilter = filter
        presenter.loadOrderStock(
            0,
            true,
            productCodeFilter,
            mFilter,
            orderbyDocumentDate
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReload(event: BusEvent.ActionReload) {
        // A reload drops the query string but keeps the product code and sort choice, which are
        // still passed to the presenter.
        filter("")
    }

    override fun showOrderStockList(listData: List<Any>, isFirst: Boolean) {
        // A first page replaces all rows and replays the slide animation; later pages are appended
        // without animation.
        if (isFirst) {
            adapter.setList(listData)
            requireView().recycleList.scheduleLayoutAnimation()
        } else
            adapter.loadMoreItem(listData)
    }

    override fun showProgress(isShow: Boolean) {
        requireView().progressLoading.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    override fun showRefreshing(isShow: Boolean) {
        requireView().swipeContainer.isRefreshing = isShow
    }

    override fun updateUiByResult(isEmpty: Boolean, isFirst: Boolean) {
        // The empty-state image appears only when the first page is empty; an empty later page
        // leaves the rows already shown.
        requireView().imageDataNotResult.visibility = if (isEmpty && isFirst) View.VISIBLE else View.GONE
    }

    override fun getParent(): OrderStockActivity {
        // Assumes the hosting activity is an OrderStockActivity; any other host makes this cast
        // throw.
        return baseActivity as OrderStockActivity
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.invoice, menu)
        val searchItem: MenuItem = menu.findItem(R.id.action_search)
        val searchView: SearchView = searchItem.actionView as SearchView
        // Call search
        presenter.searchOrderStock(searchView)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_filter -> {
                showDialogFilter()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun loadNextPage(page: Int, totalItemsCount: Int, view: RecyclerView) {
        val currentPosition = adapter.getItemCount()
        // A LoadMore row in the last slot means a page is already being fetched, so a second
        // request is not sent.
        if (adapter.getList()[currentPosition - 1] is LoadMore) return
        val orderStocks = adapter.getList().filterIsInstance<OrderStockResult>()
        // Pages hold 20 orders, so a count that is a multiple of 20 means more may exist: 40
        // orders triggers a fetch, while 37 means the last page was short and paging stops.
        if (orderStocks.size % 20 == 0) {
            adapter.insertItem(currentPosition, LoadMore())
            presenter.loadOrderStock(
                presenter.countLoaded,
                false,
                productCodeFilter,
                mFilter,
                orderbyDocumentDate
            )
        }
    }

    override fun resetEndless() {
        // Clears the rows and the list's paging counter together, so the next scroll event starts
        // from page 0 again.
        adapter.clearAll()
        requireView().recycleList.resetEndlessScrolling()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching keeps late presenter results from reaching a destroyed view, and unregistering
        // stops reload events.
        presenter.detachView()
        bus.unregister(this)
    }

    private fun showDialogFilter() {
        val dialog = MaterialDialog(parent)
            .customView(R.layout.popup_filter_order_stock, noVerticalPadding = true)
            .cornerRadius(16f)
        val tvSortDate = dialog.findViewById<TextView>(R.id.btnSortDate)
        val btnFromDateToDate = dialog.findViewById<Button>(R.id.btnDate)
        val btnRemoveDate = dialog.findViewById<ImageButton>(R.id.btnRemoveToDate)
        val btnStatusFilter = dialog.findViewById<Button>(R.id.btn_ChooseState)
        val btnSupplierFilter = dialog.findViewById<ConstraintLayout>(R.id.btn_ChooseSupplier)
        val btnRemoveSupplier = dialog.findViewById<ImageButton>(R.id.btnRemoveSupplier)
        val tvSupplier = dialog.findViewById<TextView>(R.id.tvSupplier)
        val edtOrderStockCode = dialog.findViewById<EditText>(R.id.edt_OrderStockCode)
        val edtProductCode = dialog.findViewById<EditText>(R.id.edt_ProductCode)

        //Data
        var startDateFilter: Date? = startDate
        // Dialog edits go into these locals and reach the fields only when Apply passes its
        // checks; closing the dialog drops them.
        var endDateFilter: Date? = endDate

        if (startDate != null && endDate != null) {
            val startDateStr = startDate!!.convertToDateString()
            val endDateStr = endDate!!.convertToDateString()
            btnFromDateToDate.text = "$startDateStr \n- $endDateStr"
            btnRemoveDate.visibility = View.VISIBLE
        }

        //Close
        val btnClose = dialog.findViewById<ImageButton>(R.id.btn_Close)
        btnClose.setOnClickListener { dialog.dismiss() }


        //Sort date
        tvSortDate.text = getString(if (orderbyDocumentDate) R.string.ngay_nhap else R.string.ngay_tao)
        // The lazy popup is shared across dialog openings, so its listener is set again each time
        // to update this dialog's text view.
        sortPopupMenu.listener {
            tvSortDate.text = it.title
            orderbyDocumentDate = it.tag == TAG_DOCUMENTDATE
        }
        tvSortDate.setOnClickListener { v ->
            sortPopupMenu.menuFilter?.showAsAnchorLeftBottom(v)
        }
        //Date to date
        btnFromDateToDate.setOnClickListener {
            parent.showDialogDateV2(null, null, false, true) { fromDate, toDate ->
                startDateFilter = fromDate
                // The end is pushed to the last second of its day, so picking the same day for
                // both ends covers that whole day.
                endDateFilter = Calendar.getInstance().run {
                    time = toDate
                    set(Calendar.HOUR_OF_DAY, 23)
                    set(Calendar.MINUTE, 59)
                    set(Calendar.SECOND, 59)
                    time
                }
                val startDateStr = fromDate.convertToDateString()
                val endDateStr = toDate.convertToDateString()
                btnFromDateToDate.text = "$startDateStr \n- $endDateStr"
                btnRemoveDate.visibility = View.VISIBLE
            }
        }
        btnRemoveDate.setOnClickListener {
            // Clearing the range here only affects the locals; the applied range changes on Apply.
            startDateFilter = null
            endDateFilter = null
            btnFromDateToDate.text = null
            btnRemoveDate.visibility = View.GONE
        }

        // Starts as the applied list, but showDialogStatus hands back a new list, so the applied
        // statuses stay unchanged until Apply.
        var listCheck: MutableList<Pair<Int, String>> = listStatusFilter
        // The button text shows one or two labels; any other count, including three, leaves it
        // blank.
        when (listCheck.size) {
            1 -> {
                btnStatusFilter.text = listCheck[0].second
            }
            2 -> {
                btnStatusFilter.text = "${listCheck[0].second}, ${listCheck[1].second}"
            }
            else -> {
                btnStatusFilter.text = null
            }
        }
        btnStatusFilter.setOnClickListener {
            showDialogStatus(listCheck) { lst ->
                listCheck = lst.toMutableList()
                when (listCheck.size) {
                    1 -> {
                        btnStatusFilter.text = listCheck[0].second
                    }
                    2 -> {
                        btnStatusFilter.text = "${listCheck[0].second}, ${listCheck[1].second}"
                    }
                    else -> {
                        btnStatusFilter.text = null
                    }
                }
            }
        }

        //Supplier
        var supplier = supplierFilter
        if (supplier != null) {
            tvSupplier.text = supplier.second
            btnRemoveSupplier.visibility = View.VISIBLE
        }

        btnSupplierFilter.setOnClickListener {
            showDialogSupplier { supplierResult ->
                supplier = Pair(supplierResult.ID, supplierResult.Name)
                tvSupplier.text = supplierResult.Name
                btnRemoveSupplier.visibility = View.VISIBLE
            }
        }

        btnRemoveSupplier.setOnClickListener {
            supplier = null
            tvSupplier.text = null
            btnRemoveSupplier.visibility = View.GONE
        }

        //Code filter
        edtOrderStockCode.setText(documentCodeFilter)
        edtProductCode.setText(productCodeFilter)

        //Apply Click
        dialog.view.findViewById<Button>(R.id.btn_Apply).setOnClickListener {
            // Cleared first because the clauses below are appended to it one by one.
            mFilter = ""
            startDate = startDateFilter
            endDate = endDateFilter
            productCodeFilter = edtProductCode.text.toString()
            documentCodeFilter = edtOrderStockCode.text.toString()
            // A blank code adds no clause; otherwise it becomes a substringof test on Code with
            // the text wrapped in URL-encoded quotes.
            val documentCodeFilters = if (documentCodeFilter.isEmpty()) {
                null
            } else {
                "(substringof(%27${filterText(documentCodeFilter)}%27,Code))"
            }
            //Date
            if (startDate == null && endDate != null || startDate != null && endDate == null) {
                // A range with only one end set is rejected with a toast and the dialog stays
                // open.
                parent.showToast(getString(R.string.vui_long_nhap_du_du_lieu), true, 4)
                return@setOnClickListener
            }

            // A start later than the end is rejected the same way.
            if (startDate != null && endDate != null && startDate!!.after(endDate)) {
                parent.showToast(getString(R.string.quy_dinh_thoi_gian_bat_dau), true, 1)
                return@setOnClickListener
            }

            // Start is inclusive (ge) and end is exclusive (lt), each as a datetime literal after
            // time zone conversion.
            val fromDate = startDate?.let { "DocumentDate+ge+'datetime''+${it.convertToTimeZone()}'''" }
            val toDate = endDate?.let { "DocumentDate+lt+'datetime''+${it.convertToTimeZone()}'''" }

            //Status
            listStatusFilter = listCheck
            // One status gives its own clause and two are joined with or in brackets; three or
            // none give no status clause, so every status is shown.
            val status = when (listStatusFilter.size) {
                1 -> {
                    listStatusFilter[0].first.filterStatus()
                }

                2 -> {
                    val st1 = listStatusFilter[0].first.filterStatus()
                    val st2 = listStatusFilter[1].first.filterStatus()
                    "($st1+or+$st2)"
                }

                else -> {
                    null
                }
            }
            //Supplier
            supplierFilter = supplier
            // The supplier clause compares PartnerId with the chosen id, for example
            // PartnerId+eq+5.
            val filterSupplier = supplierFilter?.let {
                "PartnerId+eq+${it.first}"
            }
            // Unused filters are null and dropped here, so only set ones take part in the join.
            val filters = listOf(
                documentCodeFilters,
                status,
                filterSupplier,
                fromDate,
                toDate
            ).filterNotNull()
            // Clauses are joined with +and+ and no separator follows the last one: a status clause
            // S and supplier 5 give S+and+PartnerId+eq+5.
            filters.forEachIndexed { index, s ->
                mFilter += if (index != filters.lastIndex) {
                    "$s+and+"
                } else {
                    s
                }
            }
            filter(mFilter)
            dialog.dismiss()
        }
        // Handing the dialog to the activity before showing it lets the activity keep track of it.
        parent.setMaterialDialog(dialog)
        dialog.show()
    }

    /**
     * Lets the user tick any mix of the three statuses and hands the ticked ones, as id and label
     * pairs, to actionDone.
     */
    internal fun showDialogStatus(list: List<Pair<Int, String>>, actionDone: (List<Pair<Int, String>>) -> Unit) {
        val dialog = MaterialDialog(parent)
            .customView(R.layout.popup_choose_status, scrollable = true, noVerticalPadding = true)
            .cornerRadius(16f)
        // Rebuilt from the ids with fresh labels, so the later remove calls find equal pairs.
        val listCheck: MutableList<Pair<Int, String>> = arrayListOf()
        // Boxes are ticked here before any change listener is attached, so pre-ticking adds no
        // second copy to the list.
        list.forEach {
            if (it.first == 1) {
                dialog.findViewById<CheckBox>(R.id.cbx_OnProcess).isChecked = true
                listCheck.add(Pair(1, getString(R.string.trang_thai_dang_xu_ly)))
            }
            if (it.first == 3) {
                dialog.findViewById<CheckBox>(R.id.cbx_Cancel).isChecked = true
                listCheck.add(Pair(3, getString(R.string.trang_thai_loai_bo)))
            }
            if (it.first == 2) {
                listCheck.add(Pair(2, getString(R.string.trang_thai_hoan_thanh)))
                dialog.findViewById<CheckBox>(R.id.cbx_Done).isChecked = true
            }
        }

        val btnClose = dialog.findViewById<ImageButton>(R.id.btn_CloseDialog)
        btnClose.setOnClickListener { dialog.dismiss() }

        val cbxOnProcess = dialog.findViewById<CheckBox>(R.id.cbx_OnProcess)
        cbxOnProcess.setOnCheckedChangeListener { button, isChecked ->
            if (isChecked) {
                listCheck.add(Pair(1, getString(R.string.trang_thai_dang_xu_ly)))
            } else {
                // Removal works by Pair equality, so the id and the label must both match what was
                // added.
                listCheck.remove(Pair(1, getString(R.string.trang_thai_dang_xu_ly)))
            }
        }
        val cbxCancel = dialog.findViewById<CheckBox>(R.id.cbx_Cancel)
        cbxCancel.setOnCheckedChangeListener { button, isChecked ->
            if (isChecked) {
                listCheck.add(Pair(3, getString(R.string.trang_thai_loai_bo)))
            } else {
                listCheck.remove(Pair(3, getString(R.string.trang_thai_loai_bo)))
            }
        }
        val cbxDone = dialog.findViewById<CheckBox>(R.id.cbx_Done)
        cbxDone.setOnCheckedChangeListener { button, isChecked ->
            if (isChecked) {
                listCheck.add(Pair(2, getString(R.string.trang_thai_hoan_thanh)))
            } else {
                listCheck.remove(Pair(2, getString(R.string.trang_thai_hoan_thanh)))
            }
        }

        val btnApply = dialog.view.findViewById<Button>(R.id.btn_Apply)
        btnApply.setOnClickListener {
            // The caller gets the pairs in the order they were ticked, which sets the label order
            // on the filter button.
            actionDone(listCheck)
            dialog.dismiss()
        }

        parent.setMaterialDialog(dialog)
        dialog.show()
    }

    /**
     * Opens a searchable, paged supplier picker and passes the tapped supplier to action, closing
     * the dialog first.
     */
    internal fun showDialogSupplier(action: ((SupplierResult) -> Unit)) {
        val dialog = MaterialDialog(parent)
            .customView(R.layout.popup_search_supplier_filter, noVerticalPadding = true)
            .cornerRadius(16f)
        val edtSearch = dialog.view.findViewById<EditText>(R.id.edtSearch)
        val recycleSuppliers = dialog.view.findViewById<BaseRecycleView>(R.id.recycleList)

        // The add-supplier button shared by this layout is hidden, since this dialog only picks.
        dialog.findViewById<FloatingActionButton>(R.id.addNewPartner).visibility = View.GONE

        // init adapter
        val adapter = SupplierFilterAdapter(parent).listener { supplier ->
            dialog.dismiss()
            action.invoke(supplier)
        }

        // The supplier search text: searching suppliers never changes the order filter.
        var keySearch = ""

        recycleSuppliers.setAdapter(adapter)
        recycleSuppliers.initLinearLayoutManager(RecyclerView.VERTICAL, false)
        // Fills the first page with no search text.
        presenter.loadSupplierList("", 0) { list ->
            adapter.setList(list)
        }
        recycleSuppliers.setOnEndlessScrolling(object : OnEndlessScrolling {
            override fun loadNextPage(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // A LoadMore row at the end means a page is already being asked for.
                if (adapter.getList().lastOrNull() is LoadMore) return
                // The count is taken before the LoadMore row is added, so it is both the insert
                // position and the offset of the next page.
                val shown = adapter.itemCount
                adapter.insertItem(shown, LoadMore())
                // The offset is the count of suppliers already shown, and the latest search text
                // is kept for later pages.
                presenter.loadSupplierList(keySearch, shown) { list ->
                    adapter.loadMoreItem(list)
                }
            }
        })

        dialog.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }

        // search
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(text: Editable?) {
                if (text.toString().isEmpty()) {
                    // Emptying the field clears the rows at once, before the unfiltered first page
                    // arrives.
                    adapter.clearAll()
                }
                keySearch = text.toString()
                // Each text change asks for page 0 of the new search, and the result replaces the
                // rows.
                presenter.loadSupplierList(keySearch, 0) { list ->
                    adapter.setList(list)
                    // Paging restarts once the new first page is shown, so later scrolls load
                    // pages of the new search.
                    recycleSuppliers.resetEndlessScrolling()
                }
            }
        }

        // watch the search text only while the field has focus
        edtSearch.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Attaching on focus and removing on loss of focus keeps at most one copy of the
                // watcher on the field.
                edtSearch.addTextChangedListener(textWatcher)
            } else {
                edtSearch.removeTextChangedListener(textWatcher)
            }
        }
        parent.setMaterialDialog(dialog)
        dialog.show()
    }
}
