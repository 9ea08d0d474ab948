/*
 * Declares how the table-order screen and its presenter talk. The view offers a print service and
 * two ways to send a table's order. The presenter loads orders, positions, price books and
 * products, applies prices and customers, saves orders and prepares the kitchen and provisional
 * prints. Results come back through the callbacks passed in. Two list extensions sit alongside: a
 * new list that holds the same order lines, and the smallest minimum quantity among a promotion's
 * details.
 */
package vn.lordarel.cashiers.ui.restaurantV2

import io.reactivex.Observable
import vn.lordarel.cashiers.data.CashiersService
import vn.lordarel.cashiers.data.PrintService
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.PromotionDetail
import vn.lordarel.cashiers.data.model.RoomHistory
import vn.lordarel.cashiers.data.model.SendDataChangePartner
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashiers.data.model.TreeView
import vn.lordarel.cashiers.ui.restaurantV2.fragment.PageRestaurantFragment
import vn.lordarel.cashiers.ui.searchv2.SearchPresenterV2
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object RestaurantV2Contract {
    interface View : MvpView {
        /**
         * The activity's print service, exposed to the presenter through the view.
         */
        val printServ: PrintService

        /** Sends the table's order as it is now. */
        fun sendDataNowFromClientToServer(serverEvents: ServerEvents)

        /** Sends a changed order; called off the main thread. */
        fun sendMessage(serverEvents: ServerEvents)
    }

    abstract class Presenter : BasePresenter<View>() {
        /**
         * doSomething receives null when the table has no order; updateTreeViewName gets the price
         * book whose name the screen shows.
         */
        abstract fun loadJsonContent(roomId: Int, position: String, doSomething: (ServerEvents?) -> Unit, updateTreeViewName: (treeView: TreeView) -> Unit)
        abstract fun loadTreeViewFollowId(priceBookId: Int, updateTreeViewName: (treeView: TreeView) -> Unit)
        abstract fun createDataObservable(serverEvents: ServerEvents): Observable<Boolean>
        abstract fun rxHandlerDataPrinter()
        abstract fun updateServerEvents(serverEvents: ServerEvents)
        abstract fun updateServerEventsForLoopTime(serverEvents: ServerEvents)
        abstract fun actionTimeProduct(pager: PageRestaurantFragment, searchPresenter: SearchPresenterV2)
        /**
         * RestaurantV2Activity passes true for isChangePriceBook when the cashier switches books,
         * and saves the order in doSomething once the prices are applied.
         */
        abstract fun manyProductPrice(priceBookId: Int, sendDataChangePartner: SendDataChangePartner, jsonContent: JsonContent, isChangePriceBook: Boolean, doSomething: () -> Unit)
        abstract fun productPrice(priceBookId: String, product: Product, doSomething: () -> Unit)
        abstract fun handlerDataPrinter(serverEvents: ServerEvents)
        abstract fun pushRoomHistory(jsonContent: JsonContent, quantity: Double, message: String, product: Product)
        abstract fun insertOfflineRoomHistory(roomHistory: RoomHistory)
        abstract fun handlerDataPrintCancelOrder(jsonContent: JsonContent, message: String, productOld: Product, productNew: Product)
        /**
         * The activity asks with no search key from offset 0, and adds the general price book to
         * the front itself.
         */
        abstract fun loadTreeView(keySearch: String, offset: Int, action: (listTreeView: MutableList<TreeView>) -> Unit)
        /**
         * Gives the room's positions in use; the activity adds the next free letter to them.
         */
        abstract fun loadUsingPositions(roomId: Int, action: (List<String>) -> Unit)
        abstract fun paymentSendMessage(jsonContent: JsonContent?, title: String?)
        /**
         * serverEvents may be null when the table has no order yet.
         */
        abstract fun updateServerEventsPrintProvisional(cashiersService: CashiersService, serverEvents: ServerEvents?)
        /**
         * A non-null weightQuantity replaces the product's quantity in the activity.
         */
        abstract fun searchProductFollow(productCode: String, actionComplete: (product: Product, weightQuantity: Double?) -> Unit)
        abstract fun getProductDefault(productId: Int, action: (Product) -> Unit)
        /**
         * doAction may receive null, which the activity treats as no customer and no discount.
         */
        abstract fun handlerChoosePartner(partner: Partner, doAction: (partner: Partner?) -> Unit)
    }
}

/**
 * A new list of the same lines: what is set on them for printing (the kitchen's processed
 * quantity among it) is set on the order's own lines.
 */
fun List<Product>.cloneListProductSelf(): List<Product> = toList()

/**
 * The smallest quantity from which the promotion applies.
 */
fun List<PromotionDetail>.fixProductPromotionMinQuantity(): Double? = mapNotNull { it.minQuantity }.minOrNull()
