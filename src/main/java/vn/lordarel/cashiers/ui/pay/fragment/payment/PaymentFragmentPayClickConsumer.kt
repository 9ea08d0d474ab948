/*
 * Runs the pay-button action for the payment fragment. It drops clicks that come within two
 * seconds of the last accepted one, asks for a card number, and checks the order's JsonContent
 * against several rules; a failing rule shows a toast and leaves early. Card payment goes through
 * a quantity check and payByCard. Other methods recalculate prices and call the presenter's pay,
 * whose callback caches or prints the receipt, then prints a temporary slip, sends a message and
 * updates the partner.
 */
package vn.lordarel.cashiers.ui.pay.fragment.payment

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import io.reactivex.functions.Consumer
import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.PaymentData

class PaymentFragmentPayClickConsumer(private val paymentFragment: PaymentFragment) : Consumer<Any> {
    override fun accept(t: Any?) {
        // Debounce: if the last accepted click was at t and a new click comes at t+1500 ms, 1500 <
        // 2000, so the new click is dropped. The time is stored only for clicks that pass.
        if (System.currentTimeMillis() - paymentFragment.getPayTime() < 2 * 1000) {
            return
        }
        paymentFragment.setPayTime(System.currentTimeMillis())
        paymentFragment.getParent().hideSoftKeyboard()
        // Everything below runs in this callback, after a card number is handed back. Each return@
        // label leaves the callback, not accept.
        paymentFragment.getParent().checkAndShowDialogCardNumber(0) { cardNumber ->
            var json = paymentFragment.getPresenter().getJsonContent()
            json?.run {
                // With no partner, a negative excessCash blocks payment. When partnerId is set,
                // this check is skipped.
                if (partnerId == null && excessCash < 0) {
                    paymentFragment.getBaseActivity().showToast(R.string.thong_bao_nhap_dung_so_tien, false, 4)
                    return@checkAndShowDialogCardNumber
                }

                // Barcode payment needs the app to be online, plus qrCodeEnable and an available
                // merchant in the session settings.
                if (paymentFragment.mSendChangePayment.checkIsBarcode()) {
                    if (!(paymentFragment.getBaseActivity().application as CashierApplication).isOnline()) {
                        paymentFragment.getBaseActivity().showToast(R.string.thong_bao_thanh_toan_khi_co_internet, false, 4)
                        return@checkAndShowDialogCardNumber

                    } else if (!paymentFragment.getSession().settings?.qrCodeEnable!! || !paymentFragment.mSendChangePayment.checkMerchantAvailable(paymentFragment.getSession().settings!!)) {
                        paymentFragment.getBaseActivity().showToast(R.string.thong_bao_mo_thanh_toan_qrcode, false, 4)
                        return@checkAndShowDialogCardNumber
                    }
                }

                json.moreAttributesLocal.paymentMethods?.run {
                    // A payment split across two or more methods is refused when any of them uses
                    // the QR, Payoo POS or card account. A single method always passes.
                    if (this.size > 1) {
                        val accountChecks = listOf(SendChangePayment.ACCOUNT_QR, SendChangePayment.ACCOUNT_PAYOO_POS, SendChangePayment.ACCOUNT_CARD)
                        if (this.find { x -> x.accountId in accountChecks } != null) {
                            paymentFragment.getParent().showToast(R.string.khong_ho_tro_nhieu_tai_khoan_thanh_toan_cho_Qr_pay_hoac_POS, false, 4)
                            return@checkAndShowDialogCardNumber
                        }
                    }
                }

                paymentFragment.getPresenter().setPayClick(true)
                // Card payment returns here, so it skips the price recalculation and pay call
                // below. payByCard runs only inside the callback of checkQuantityAvailabilities.
                if (paymentFragment.mSendChangePayment.checkIsPayCard()) {
                    paymentFragment.getPresenter().checkQuantityAvailabilities(json) {
                        paymentFragment.payByCard(json)
                    }
                    return@checkAndShowDialogCardNumber
                }
                // The print button stays disabled during payment. It is enabled again in the catch
                // block, or when printing after pay is off.
                paymentFragment.updateStateUIButtonPrint(false)
                try {
                    // isPayCash needs all three conditions: radioButton2 checked, RGExcessCash
                    // visible and partnerId above zero. A null partnerId counts as 0, which gives
                    // false.
                    var isPayCash = (paymentFragment.requireView().findViewById(R.id.radioButton2) as RadioButton).isChecked && (paymentFragment.requireView().findViewById(R.id.RGExcessCash) as RadioGroup).visibility == View.VISIBLE && (partnerId ?: 0) > 0

                    // Receives the negation of isPayCash. Each price by variant handed back goes
                    // to the presenter's calculator together with mIsVnd.
                    json.calculateBeforePay(!isPayCash) { priceByVariant ->
                        paymentFragment.getPresenter().calculator(priceByVariant, paymentFragment.mIsVnd)
                    }
                    // The pair's first value becomes the account name and the second the account
                    // id.
                    val merchant = paymentFragment.mSendChangePayment.getMerchant(paymentFragment.getSession().settings!!)
                    paymentFragment.getPresenter().pay(paymentFragment.getBaseActivity(),
                            PaymentData(json, isPayCash, false, PaymentData.newDuplicate,
                                    qrCodeEnable = paymentFragment.getSession().settings!!.qrCodeEnable, accountName = merchant.first, accountId = merchant.second)
                    ) {

                        val header = paymentFragment.resources.getString(R.string.hoa_don_thanh_toan)

                        // QR barcode and Payoo POS payments keep a copy of the order, the header
                        // and the pay result, so the receipt can be printed again later.
                        if (paymentFragment.mSendChangePayment.checkIsBarcode() || paymentFragment.mSendChangePayment.checkIsPayooPos()) {
                            try {
                                // lưu lại thông tin để dùng cho lúc in lại phiếu khi thanh toán với mã qr code ngân hàng
                                json.run {
                                    // The copy swaps in the safe partner, price book (as a string)
                                    // and shipping cost values. A failure here is only logged, and
                                    // the payment flow goes on.
                                    paymentFragment.mCacheDataPrintRepeat = Triple(copy(partnerId = safePartnerId, priceBookId = safePriceBookId.toString(), shippingCost = safeShippingCost), header, it.copy())
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            paymentFragment.isPrintAfterQrPaySuccess = paymentFragment.getPreferencesHelper().getPrintAfterPay() // Mặc định nếu open setting in HD sau khi thanh toán

                            // The result bitmap is saved only for orders with a positive total.
                            if (json.total > 0) {
                                paymentFragment.getBitmapAndSavePayResult(it)
                            }
                            // Printing before a successful payment applies only to barcode, not to
                            // Payoo POS.
                            if (paymentFragment.getPreferencesHelper().getPrintBeforeSuccessfulPayment() && paymentFragment.mSendChangePayment.checkIsBarcode()) {
                                paymentFragment.printHandler(header, it)
                            }
                        } else {
                            // For other methods, the receipt prints right after pay when that
                            // preference is on, and isScreenShop is passed on. Otherwise the print
                            // button is enabled again for a manual print.
                            if (paymentFragment.getPreferencesHelper().getPrintAfterPay()) {
                                paymentFragment.printHandler(header, it, paymentFragment.getPreferencesHelper().isScreenShop())
                            } else {
                                paymentFragment.updateStateUIButtonPrint(true)
                            }
                        }

                        // These three steps run on every pay callback, whatever method was used.
                        paymentFragment.printTemp(cardNumber)
                        paymentFragment.getPresenter().paymentSendMessage(paymentFragment.getBaseActivity(), json)
                        paymentFragment.getPresenter().updatePartner(json)
                    }
                } catch (e: Exception) {
                    // An exception from the view lookups, the calculation or the pay call is
                    // logged, and the print button is enabled again.
                    e.printStackTrace()
                    paymentFragment.updateStateUIButtonPrint(true)
                }
            }
        }
    }
}
