/*
 * Hosts the product search. The injected presenter loads the data and calls back through
 * SearchContractV2.View, and most of those callbacks forward to the SearchPageFragmentV2 they are
 * given. Choosing a category puts a new page for it into layoutFragmentOverAll. The chosen
 * products are held in the presenter's map. On Done they become order lines, are written as JSON
 * into the result Intent, and the caller reads them back with products().
 */
package vn.lordarel.cashiers.ui.searchv2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Categorie
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.main.adapter.GroupAdapterV2
import vn.lordarel.cashiers.ui.searchv2.fragment.SearchPageFragmentV2
import vn.lordarel.cashiers.util.extension.formatQuantity
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * The product search of a table's order: the categories, a page of products of the one chosen
 * (or of the searched text), and the products chosen here, which go back to the order.
 */
class SearchActivityV2 : BaseActivity(), SearchContractV2.View {
    @Inject
    lateinit var presenter: SearchPresenterV2

    @Inject
    lateinit var categoryAdapter: GroupAdapterV2

    companion object {
        const val REQUEST_PRODUCTS = 10
        private const val EXTRA_PRODUCTS = "extra_products"

        /** The chosen products of the search's result, as new lines of an order. */
        fun products(data: Intent?): List<Product> =
            Gson().fromJson(data?.getStringExtra(EXTRA_PRODUCTS) ?: "[]", object : TypeToken<List<Product>>() {}.type)
    }

    override fun createLayout() {
        // Injection comes before attachView, and both come before the layout is set.
        activityComponent.inject(this)
        presenter.attachView(this)
        setContentView(R.layout.activity_search_v2)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
    }

    override fun createVariableView() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
        findViewById<BaseRecycleView>(R.id.recycleCategories).run {
            // setListener returns the adapter that is used here, and a tap on a category opens its
            // page.
            adapter = categoryAdapter.setListener { showPage(it) }
            initLinearLayoutManager(RecyclerView.HORIZONTAL)
        }
        // Passes the SearchView to the presenter and keeps the search field open instead of
        // showing only an icon.
        presenter.searchView = findViewById<SearchView>(R.id.searchView).apply { setIconifiedByDefault(false) }
        findViewById<Button>(R.id.btnDone).setOnClickListener {
            // The lines follow the reverse of the map's iteration order.
            val products = presenter.getMapChooseSession().values.reversed().map { it.newOrderLine() }
            setResult(RESULT_OK, Intent().putExtra(EXTRA_PRODUCTS, Gson().toJson(products)))
            finish()
        }
    }

    override fun createVariableNormal() {
        presenter.loadCategories()
        // an empty search, once the search is listened to: every category
        presenter.loadDelayData { presenter.searchView.setQuery("", false) }
        // The Done button starts at a count of 0 until the presenter reports the chosen total.
        updateMenuTotalCount(0.0)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    private fun showPage(category: Categorie) {
        setTitleActionBar(category.name)
        // The class's canonical name is passed as the name of the fragment to show.
        displayFragment(R.id.layoutFragmentOverAll, SearchPageFragmentV2::class.java.canonicalName!!, SearchPageFragmentV2.bundle(category))
    }

    override fun showCategories(categories: MutableList<Categorie>?) {
        categoryAdapter.list = categories.orEmpty().toMutableList<Any>()
        // The first category's page opens at once. A null or empty list opens no page.
        categories?.firstOrNull()?.let { showPage(it) }
    }

    override fun updateUISearchAction(isSearch: Boolean) {
        findViewById<View>(R.id.recycleCategories).visibility = if (isSearch) View.GONE else View.VISIBLE
    }

    override fun showProductsEmpty(page: SearchPageFragmentV2, isFirstPage: Boolean) {
        // An empty result stops the endless scroll of that page from asking for more.
        page.isLastPage = true
    }

    override fun showProducts(page: SearchPageFragmentV2, products: MutableList<Product>) = page.addProducts(products)

    override fun updateUISearchResult(page: SearchPageFragmentV2, isEmpty: Boolean, isFirstPage: Boolean) =
        page.showEmpty(isEmpty && isFirstPage)

    /**
     * The total is counted again from the presenter's map of chosen products.
     */
    override fun updateMenuTotalCountInSessionSearch() = presenter.updateTotalCountProduct(presenter.getMapChooseSession())

    override fun updateMenuTotalCount(total: Double) {
        findViewById<Button>(R.id.btnDone).text = getString(R.string.xong_ff1s, total.formatQuantity())
    }

    override fun updateStateItemInList(page: SearchPageFragmentV2) = page.refresh()
}
