/*
 * Runs the payment screen for the order held by the host PayActivity's presenter. Typing the
 * amount received writes amountReceived and excessCash onto that order, and the account and pay
 * buttons hand off to helper classes that share mSendChangePayment. Receipts go out through
 * PrintService and labels through EscPosManager. The order is never stored here: json() reads it
 * from the parent on every call. Injection and attaching the presenter happen in setLayout, before
 * any view work, and the presenter is detached in onDestroy.
 */
package vn.lordarel.cashiers.ui.pay.fragment.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.PrintService
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashiers.data.model.Result
import vn.lordarel.cashiers.data.model.Session
import vn.lordarel.cashiers.print.EscPosManager
import vn.lordarel.cashiers.ui.custom.listener.NumberTextWatcher
import vn.lordarel.cashiers.ui.pay.PayActivity
import vn.lordarel.cashiers.util.extension.convertTextDecimalToDouble
import vn.lordarel.cashiers.util.extension.generateQR
import vn.lordarel.cashiers.util.extension.numberFormat
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * The payment of the order: the amount received and the change, the account to pay with, pay and
 * print.
 */
class PaymentFragment : BaseFragment(), PaymentContract.View {
    @Inject
    lateinit var mPresenter: PaymentPresenter

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var printServ: PrintService

    @Inject
    lateinit var escPosManager: EscPosManager

    private var mPayTime = 0L
    val mSendChangePayment = SendChangePayment()
    /** The order paid by bank QR (or Payoo), its receipt's header and result, to print again. */
    var mCacheDataPrintRepeat: Triple<JsonContent, String, Result>? = null
    var isPrintAfterQrPaySuccess = false
    /**
     * Read from preferences on each access, so a currency change applies without recreating the
     * fragment.
     */
    val mIsVnd: Boolean
        get() = getPreferencesHelper().checkCurrencyVnd()
    /**
     * Code of the last paid invoice, set in paid() and passed to the label printer by printTemp;
     * it stays empty until a payment succeeds.
     */
    private var lastCode = ""

    fun getPayTime(): Long = mPayTime

    fun setPayTime(time: Long) {
        mPayTime = time
    }

    override fun getParent(): PayActivity = baseActivity as PayActivity

    fun getPresenter(): PaymentPresenter = mPresenter

    fun getSession(): Session = dataManager.sessionLocal

    fun getPreferencesHelper(): PreferencesHelper = baseActivity.preferencesHelper

    override fun createVariableStart(bundle: Bundle) {}

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Must come first, because mPresenter and the other lateinit fields are unset until
        // injection and attachView needs mPresenter.
        baseActivity.activityComponent.inject(this)
        mPresenter.attachView(this)
        return inflater.inflate(R.layout.fragment_payment, container, false)
    }

    override fun createVariableView(view: View, savedInstanceState: Bundle?) {
        val edtAmountReceived = view.findViewById<EditText>(R.id.edtAmountReceived)
        // Each edit parses the formatted text back into a number and recomputes the change, so the
        // order's excessCash follows the field.
        edtAmountReceived.addTextChangedListener(NumberTextWatcher(edtAmountReceived) {
            json().amountReceived = it.convertTextDecimalToDouble()
            showChange()
        })
        // A new chooser is built on each click, so its account list reflects the session at that
        // moment.
        view.findViewById<View>(R.id.tvAccount).setOnClickListener { PaymentFragmentAccountChooser(this, baseActivity).show() }
        view.findViewById<View>(R.id.btnPay).setOnClickListener { PaymentFragmentPayClickConsumer(this).accept(it) }
        // Does nothing until mCacheDataPrintRepeat holds an order; the reprint reuses the cached
        // header and result.
        view.findViewById<View>(R.id.btnPrint).setOnClickListener { mCacheDataPrintRepeat?.let { printHandler(it.second, it.third) } }
        view.findViewById<View>(R.id.ivQrCode).setOnTouchListener(PaymentFragmentQrTouchListener(baseActivity))
        showTotal()
    }

    private fun json(): JsonContent = getParent().payPresenter.jsonContent

    /** The total and the account; the amount received starts at the total. */
    fun showTotal() {
        requireView().findViewById<TextView>(R.id.tvTotalPay).text = getString(R.string.tong_cong_ff1s, json().total.numberFormat())
        // The stored index points into the chooser's list, where index 0 is cash; getOrNull gives
        // a null account instead of throwing when the index is past the end.
        val account = PaymentFragmentAccountChooser(this, baseActivity).accounts.getOrNull(mSendChangePayment.getIndexAccountId())
        requireView().findViewById<TextView>(R.id.tvAccount).text = getString(R.string.hinh_thuc_ff1s, account?.name)
        // Starting the field at the total makes the change start at zero, e.g. a total of 150,000
        // shows a change of 0 until the cashier types more.
        setAmountReceived(json().total)
    }

    fun setAmountReceived(value: Double) = requireView().findViewById<EditText>(R.id.edtAmountReceived).setText(value.numberFormat())

    /** The change; a customer of the order may keep it on their account. */
    private fun showChange() {
        // Negative while the amount is short: 100,000 received on a 120,000 total gives -20,000.
        json().excessCash = json().amountReceived - json().total
        requireView().findViewById<TextView>(R.id.tvExcessCash).text = getString(R.string.tien_thua_ff1s, json().excessCash.numberFormat())
        // The keep-change choice shows only for an order with a customer (safePartnerId > 0) and a
        // non-zero change, negative change included.
        requireView().findViewById<View>(R.id.RGExcessCash).visibility =
            if (json().safePartnerId > 0 && json().excessCash != 0.0) View.VISIBLE else View.GONE
    }

    fun payByCard(json: JsonContent) = mPresenter.payByCard(json) {
        // The payment happens either way; only the print depends on the print-after-pay
        // preference.
        if (getPreferencesHelper().getPrintAfterPay()) printHandler(getString(R.string.hoa_don_thanh_toan), it)
    }

    fun updateStateUIButtonPrint(enabled: Boolean) {
        requireView().findViewById<View>(R.id.btnPrint).isEnabled = enabled
    }

    /** Shows the bank QR code of the invoice for the customer to scan and pay. */
    fun getBitmapAndSavePayResult(result: Result) {
        requireView().findViewById<ImageView>(R.id.ivQrCode).apply {
            // The payload joins the merchant from the session settings, the invoice code and the
            // truncated total with '|', e.g. a total of 150000.7 is encoded as 150000.
            setImageBitmap(generateQR("${getSession().settings.qrCodeMerchant}|${result.code}|${result.total.toLong()}"))
            visibility = View.VISIBLE
        }
    }

    /** Prints the receipt of the invoice through the print queue. */
    fun printHandler(header: String, result: Result, isScreenShop: Boolean = false) {
        // A cached order takes precedence over the parent's current one, so the receipt shows the
        // cached order.
        val json = mCacheDataPrintRepeat?.first ?: json()
        printServ.startActionPrintCashier(PrintService.getHtmlPrintCustom(requireContext(), getPreferencesHelper(), dataManager, json,
            header, result.code, getString(R.string.so_hd), getPreferencesHelper().htmlPrintInvoice))
    }

    /** The labels of the order's lines, when the shop has a label template. */
    fun printTemp(cardNumber: String?) {
        // Without a label template the method returns before it touches the order, so cardNumber
        // is left unchanged.
        val template = getPreferencesHelper().tempPrint.ifEmpty { return }
        json().cardNumber = cardNumber
        // The label printer builds the print data from the order and the last invoice code, and
        // hands it to the print service's label queue through the callback.
        escPosManager.printTemp(json(), lastCode, "", template) { printServ.startActionPrintTemp(requireContext(), it) }
    }

    override fun paid(result: Result) {
        lastCode = result.code
        // lastCode is set for every account; only the account kind decides whether the parent
        // finishes the payment.
        if (!mSendChangePayment.checkIsBarcode() && !mSendChangePayment.checkIsPayooPos()) getParent().paid()
    }

    override fun onDestroy() {
        // Detaching first lets the presenter drop its pending requests before the fragment goes.
        mPresenter.detachView()
        super.onDestroy()
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {}

    override fun createVariableReload(bundle: Bundle) {}
}
