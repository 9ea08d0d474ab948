/*
 * Carries out the payment screen's requests against DataManager and the card terminal. Each
 * request made through request() runs on the IO scheduler, delivers on the main thread and is held
 * in one CompositeDisposable. Any error or refusal goes through fail, which closes the progress
 * dialog and shows a toast. A card payment first charges the terminal and only then posts the
 * order like any other payment. The order itself belongs to the shared PayPresenter, and this
 * presenter reads and edits it in place.
 */
package vn.lordarel.cashiers.ui.pay.fragment.payment

import android.app.Activity
import android.content.Context
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlin.math.roundToLong
import timber.log.Timber
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashiers.data.model.PaymentData
import vn.lordarel.cashiers.data.model.Result
import vn.lordarel.cashiers.data.remote.CardTerminal
import vn.lordarel.cashiers.ui.pay.PayPresenter
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashiers.util.extension.numberFormat
import vn.lordarel.cashiers.util.extension.roundUpPercent
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class PaymentPresenter @Inject constructor(
    private val dataManager: DataManager, private val cardTerminal: CardTerminal, private val payPresenter: PayPresenter
) : PaymentContract.Presenter() {
    /**
     * Cleared in detachView, so a response that arrives after the screen is gone never calls back
     * into the view.
     */
    private val mDisposables = CompositeDisposable()

    override fun getJsonContent(): JsonContent? = payPresenter.jsonContent

    /** While the order is being paid, a dialog holds the screen. */
    override fun setPayClick(isPaying: Boolean) {
        if (isPaying) view.getParent().showDialogProgressCircle(R.string.thanh_toan, R.string.trang_thai_dang_xu_ly)
        else view.getParent().dismissDialog()
    }

    /**
     * The server returns the lines that are short; an empty list lets the payment go on, otherwise
     * the names are joined with ", ", e.g. "Tea, Cake", into the toast.
     */
    override fun checkQuantityAvailabilities(json: JsonContent, onOk: () -> Unit) =
        request(dataManager.checkQuantityAvailabilities(json)) { short ->
            if (short.isEmpty()) onOk() else fail(view.getParent().getString(R.string.khong_du_ton_kho_ff1s, short.joinToString { it.name }))
        }

    /** A price in whole VND, else to the cent. */
    override fun calculator(price: Double, isVnd: Boolean): Double = if (isVnd) price.roundToLong().toDouble() else price.roundUpPercent()

    override fun pay(context: Context, data: PaymentData, onDone: (result: Result) -> Unit) {
        // A non-null accountId in the request replaces the order's own; null leaves the order's
        // account as it is.
        data.accountId?.let { data.jsonContent.accountId = it }
        data.jsonContent.convertMoreAttributesLocalToString()
        request(dataManager.pay(data)) {
            // The dialog closes first, then view.paid runs before the caller's onDone.
            setPayClick(false)
            view.paid(it)
            onDone(it)
        }
    }

    /** Charges the total on the card terminal; once the card paid, the order is paid with the card's account. */
    override fun payByCard(json: JsonContent, onDone: (result: Result) -> Unit) =
        request(cardTerminal.charge(json.total).toObservable()) { paid ->
            if (!paid) fail(view.getParent().getString(R.string.the_chua_thanh_toan))
            else pay(view.getParent(), PaymentData(json, false, false, PaymentData.newDuplicate, null, null, SendChangePayment.ACCOUNT_CARD), onDone)
        }

    /** Tells the staff's app that the table paid. */
    override fun paymentSendMessage(context: Context, json: JsonContent) {
        // The title is the room name and position, e.g. "Room 1 [A]". This request is not added to
        // mDisposables, so detaching does not cancel it and its errors are only logged.
        dataManager.paymentSendMessage("${json.roomName} [${json.pos}]", context.getString(R.string.da_thanh_toan_ff1s, json.total.numberFormat()))
            .subscribeOn(Schedulers.io()).subscribeBy(onError = { Timber.e(it) })
    }

    override fun updatePartner(json: JsonContent) {
        // Only an order with a customer updates that customer with the order's total; like the
        // message, this request is not cancelled on detach.
        if (json.safePartnerId > 0) dataManager.updatePartner(json.safePartnerId, json.total).subscribeOn(Schedulers.io()).subscribeBy(onError = { Timber.e(it) })
    }

    /** The order is paid by the account chosen, alone. */
    override fun sendChangePayment(activity: Activity, send: SendChangePayment, onDone: () -> Unit) {
        // Edits the shared order directly and clears its split payment methods; nothing is sent to
        // the server here, and onDone runs at once.
        payPresenter.jsonContent.accountId = send.getAccountId()
        payPresenter.jsonContent.moreAttributesLocal.paymentMethods = null
        onDone()
    }

    /**
     * onNext runs on the main thread, so callbacks may touch views; an error becomes a message
     * through fail.
     */
    private fun <T : Any> request(source: Observable<T>, onNext: (T) -> Unit) {
        mDisposables.add(source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { fail(it.getMessageError(view.getParent())) }, onNext = onNext))
    }

    private fun fail(message: String) {
        // Closes the progress dialog before the toast, so the screen is not left blocked.
        setPayClick(false)
        view.getParent().showToast(message, false, 4)
    }

    override fun detachView() {
        super.detachView()
        // Disposes any request still running; clear, unlike dispose, leaves the composite usable
        // for a later attach.
        mDisposables.clear()
    }
}
