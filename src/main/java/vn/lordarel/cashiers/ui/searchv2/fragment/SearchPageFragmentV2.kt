/*
 * Shows the products of one category, or of the text searched for, taken from its bundle. The
 * activity's presenter loads them: first at offset 0 in createVariableNormal, then on each endless
 * scroll with the number of items so far. Loading stops once addProducts gets a short page or
 * showProductsEmpty sets isLastPage. Taps change Product objects in place, pass them to
 * presenter.handlerChangeData, and redraw the grid.
 */
package vn.lordarel.cashiers.ui.searchv2.fragment

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.Categorie
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.custom.recycle.loadmore.OnEndlessScrolling
import vn.lordarel.cashiers.ui.searchv2.SearchActivityV2
import vn.lordarel.cashiers.util.extension.formatQuantity
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * The products of a category, or of a searched text, page by page as the list is scrolled. A tap
 * on a product chooses one more of it; a long tap asks how many (0 takes it out).
 */
class SearchPageFragmentV2 : BaseFragment() {
    private var categoryId = 0
    private var keySearch = ""

    /** No page after the last one loaded. */
    var isLastPage = false

    private val adapter = object : BaseRecycleAdapter() {
        fun withDelegate() = apply { delegateManager.addDelegate(ProductDelegate()) }
    }

    /**
     * The presenter is looked up through the activity on each use, so the fragment has to be
     * attached to a SearchActivityV2.
     */
    private val presenter
        get() = (requireActivity() as SearchActivityV2).presenter

    companion object {
        private const val CATEGORY_ID = "category_id"
        private const val KEY_SEARCH = "key_search"

        /**
         * The id and the search text travel together, and the page loads with both.
         */
        fun bundle(category: Categorie) = Bundle().apply {
            putInt(CATEGORY_ID, category.id)
            putString(KEY_SEARCH, category.keySearch)
        }
    }

    override fun createVariableStart(bundle: Bundle) {
        categoryId = bundle.getInt(CATEGORY_ID)
        // A missing text reads as an empty string.
        keySearch = bundle.getString(KEY_SEARCH).orEmpty()
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_search_page_v2, container, false)

    override fun createVariableView(view: View, savedInstanceState: Bundle?) {
        view.findViewById<BaseRecycleView>(R.id.recycleProducts).run {
            // The products show in a grid of three columns.
            layoutManager = GridLayoutManager(context, 3)
            adapter = this@SearchPageFragmentV2.adapter.withDelegate()
            setOnEndlessScrolling(object : OnEndlessScrolling {
                override fun loadNextPage(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    // totalItemsCount becomes the offset. With 40 items loaded, the next load
                    // starts at 40. Once isLastPage is set, scrolling asks for nothing more.
                    if (!isLastPage) presenter.loadProducts(this@SearchPageFragmentV2, categoryId, keySearch, totalItemsCount, false)
                }
            })
        }
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
        presenter.loadProducts(this, categoryId, keySearch, 0, false)
    }

    override fun createVariableReload(bundle: Bundle) {
    }

    fun addProducts(products: List<Product>) {
        // A page shorter than DataManager.PAGE_SIZE counts as the last one. A full page allows one
        // more load, which may come back empty.
        isLastPage = products.size < DataManager.PAGE_SIZE
        adapter.loadMoreItem(products)
    }

    fun showEmpty(isEmpty: Boolean) {
        view?.findViewById<View>(R.id.tvEmpty)?.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    /**
     * Redraws every row, since a change can alter the price text of any bound row.
     */
    fun refresh() = adapter.notifyDataSetChanged()

    private fun changeQuantity(product: Product, quantity: Double) {
        product.quantity = quantity
        // choose follows the quantity, so 0 or less takes the product out. The presenter hears of
        // the change before the grid is redrawn.
        product.choose = quantity > 0
        presenter.handlerChangeData(product)
        refresh()
    }

    private fun askQuantity(product: Product) {
        val quantity = EditText(requireContext()).apply {
            // The field allows decimals and starts with the product's current quantity.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(product.quantity.formatQuantity())
        }
        AlertDialog.Builder(requireContext())
            .setTitle(product.name)
            .setView(quantity)
            .setPositiveButton(R.string.chon) { _, _ -> quantity.text.toString().toDoubleOrNull()?.let { changeQuantity(product, it) } }
            .setNegativeButton(R.string.dong, null)
            .show()
    }

    private inner class ProductDelegate : AdapterDelegate<List<Any>>() {
        override fun isForViewType(items: List<Any>, position: Int) = items[position] is Product

        /**
         * Uses the fragment's layoutInflater, so rows can only be created while the fragment is
         * attached.
         */
        override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_product, parent, false)) {}

        override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
            val product = items[position] as Product
            holder.itemView.run {
                findViewById<TextView>(R.id.tvProductName).text = product.name
                findViewById<TextView>(R.id.tvProductPrice).text =
                    if (product.choose) "${product.priceDisplay} x ${product.quantity.formatQuantity()}" else product.priceDisplay
                // Each tap adds 1 to the current quantity, so 0 becomes 1 and the product becomes
                // chosen.
                setOnClickListener { changeQuantity(product, product.quantity + 1) }
                setOnLongClickListener {
                    askQuantity(product)
                    // Returning true consumes the long press, so it is not followed by a click.
                    true
                }
            }
        }
    }
}
