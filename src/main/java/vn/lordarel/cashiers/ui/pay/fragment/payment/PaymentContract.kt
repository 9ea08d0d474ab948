/*
 * Declares how the payment screen and its presenter talk. The view exposes its host PayActivity
 * and is told when an order is paid. The presenter checks stock, rounds prices, pays with the
 * chosen account or by card, notifies staff, updates the customer and records a change of account.
 * Results come back through callbacks passed in, not as return values.
 */
package vn.lordarel.cashiers.ui.pay.fragment.payment

import android.app.Activity
import android.content.Context
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashiers.data.model.PaymentData
import vn.lordarel.cashiers.data.model.Result
import vn.lordarel.cashiers.ui.pay.PayActivity
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object PaymentContract {
    interface View : MvpView {
        fun getParent(): PayActivity

        /** The order is paid (before its receipt prints); a payment that waits for its bank stays on screen. */
        fun paid(result: Result)
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun getJsonContent(): JsonContent?
        abstract fun setPayClick(isPaying: Boolean)
        /**
         * onOk runs only when no line of the order is short of stock.
         */
        abstract fun checkQuantityAvailabilities(json: JsonContent, onOk: () -> Unit)
        abstract fun calculator(price: Double, isVnd: Boolean): Double
        abstract fun pay(context: Context, data: PaymentData, onDone: (result: Result) -> Unit)
        abstract fun payByCard(json: JsonContent, onDone: (result: Result) -> Unit)
        abstract fun paymentSendMessage(context: Context, json: JsonContent)
        abstract fun updatePartner(json: JsonContent)
        abstract fun sendChangePayment(activity: Activity, send: SendChangePayment, onDone: () -> Unit)
    }
}
