/*
 * Declares the calls between SearchActivityV2, as View, and its presenter. Every View call that
 * takes a SearchPageFragmentV2 updates that one page. The load calls take an offset, which
 * SearchPageFragmentV2 sets to 0 for the first page and to the count of items already loaded for
 * each later page. Chosen products are kept in a HashMap keyed by Int, which the screen reads when
 * Done is pressed.
 */
package vn.lordarel.cashiers.ui.searchv2

import vn.lordarel.cashiers.data.model.Categorie
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.ServeEntities
import vn.lordarel.cashiers.ui.searchv2.fragment.SearchPageFragmentV2
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

/**
 * The product search that adds to an order (SearchPresenterV2 and its screen).
 */
object SearchContractV2 {
    interface View : MvpView {
        fun showCategories(categories: MutableList<Categorie>?)
        fun updateUISearchAction(isSearch: Boolean)
        /**
         * SearchActivityV2 marks the page as last here, whichever page came back empty.
         */
        fun showProductsEmpty(page: SearchPageFragmentV2, isFirstPage: Boolean)
        fun showProducts(page: SearchPageFragmentV2, products: MutableList<Product>)
        /**
         * isEmpty with isFirstPage true is the one case in which the page shows its empty text.
         */
        fun updateUISearchResult(page: SearchPageFragmentV2, isEmpty: Boolean, isFirstPage: Boolean)
        fun updateMenuTotalCountInSessionSearch()
        fun updateMenuTotalCount(total: Double)
        fun updateStateItemInList(page: SearchPageFragmentV2)
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun loadCategories()
        /**
         * offset is the number of items the page already holds.
         */
        abstract fun loadProductsByCategoriesId(page: SearchPageFragmentV2, categoriesId: Int, offset: Int, getAllProduct: Boolean)
        abstract fun loadProductsByKeyword(page: SearchPageFragmentV2, keySearch: String, offset: Int, getAllProduct: Boolean)
        abstract fun loadProducts(page: SearchPageFragmentV2, categoriesId: Int, keySearch: String, offset: Int, getAllProduct: Boolean)
        abstract fun updateTotalCountProduct(products: Map<Int, Product>)
        /**
         * The chosen products are passed here as a Map of ServeEntities, not of Product as in the
         * other calls.
         */
        abstract fun updateStateChooseItemProduct(page: SearchPageFragmentV2, products: MutableList<in Any>, sessionProducts: Map<Int, ServeEntities>)
        abstract fun mergeStateItemWhenSearch(sessionProducts: Map<Int, Product>, dataSearch: MutableList<Product>): MutableList<Product>
        abstract fun updateStateItemWhenSwipePager(page: SearchPageFragmentV2, products: MutableList<in Any>)
        /**
         * The activity itself calls loadDelayData only, with a lambda that sets an empty query on
         * the search view.
         */
        abstract fun loadDelayDataDebounce(action: () -> Unit)
        abstract fun loadDelayData(action: () -> Unit)
        /**
         * The activity reads this map both to build the Done result and to recount the total.
         */
        abstract fun getMapChooseSession(): HashMap<Int, Product>
        abstract fun handlerChangeData(product: Product)
        abstract fun deleteProductInChooseSession(product: Product)
        abstract fun addNewProduct(product: Product)
    }
}
