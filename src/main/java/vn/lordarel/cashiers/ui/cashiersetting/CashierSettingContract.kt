package vn.lordarel.cashiers.ui.cashiersetting

import vn.lordarel.cashiers.data.model.Categorie
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.basic.ActivityView
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object CashierSettingContract {
    interface View : MvpView, ActivityView {
        fun showCategoryList(categoryList: List<Categorie>)
        fun showListMenu(productList: List<Product>, isFirst: Boolean)
        fun updateUIAfterReset(isSuccessful: Boolean)
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun getListPosition()
        abstract fun getCategory()
        abstract fun getListMenu(offset: Int)
        abstract fun changePositionProduct(list: MutableList<Any>, fromPos: Int, toPos: Int)
        abstract fun saveListPosition(callback: (Boolean) -> Unit)
        abstract fun resetProductPosition()
    }
}
