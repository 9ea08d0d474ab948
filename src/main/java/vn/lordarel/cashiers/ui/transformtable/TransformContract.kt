/*
 * Contract for moving an order from one table to another. Each presenter method takes the old
 * table's id and type, then the new table's id and type. The View gives the presenter a loading
 * display, a print service, a way to send a ServerEvents message and a success message.
 */
package vn.lordarel.cashiers.ui.transformtable

import vn.lordarel.cashiers.data.PrintService
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object TransformContract {
    interface View : MvpView {
        val printServ: PrintService

        fun displayLoading(isShow: Boolean)

        /** Leaves for the rooms: the order is at its new table. */
        fun goParent()

        fun sendMessageNow(serverEvents: ServerEvents)

        fun showMessageSuccessful()
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun sendDataTableProduct(tableIdOld: Int, tableTypeOld: String, tableIdNew: Int, tableTypeNew: String)
        abstract fun handlerDataOffline(tableIdOld: Int, tableTypeOld: String, tableIdNew: Int, tableTypeNew: String)
        abstract fun handlerDataPrinter(tableIdOld: Int, tableTypeOld: String, tableIdNew: Int, tableTypeNew: String, serverEvents: ServerEvents)
    }
}
