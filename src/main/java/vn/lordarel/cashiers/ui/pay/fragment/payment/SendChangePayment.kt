package vn.lordarel.cashiers.ui.pay.fragment.payment

import vn.lordarel.cashiers.data.model.Settings

/**
 * The account the order is paid with, as chosen on the payment screen (0: cash), and its place in
 * the list of accounts.
 */
class SendChangePayment {
    private var accountId = 0
    private var indexAccountId = 0

    fun getAccountId(): Int = accountId

    fun setAccountId(id: Int) {
        accountId = id
    }

    fun getIndexAccountId(): Int = indexAccountId

    fun setIndexAccountId(index: Int) {
        indexAccountId = index
    }

    fun checkIsBarcode(): Boolean = accountId == ACCOUNT_QR

    fun checkIsPayCard(): Boolean = accountId == ACCOUNT_CARD

    fun checkIsPayooPos(): Boolean = accountId == ACCOUNT_PAYOO_POS

    /** The shop has a merchant at the bank QR gateway. */
    fun checkMerchantAvailable(settings: Settings): Boolean = !settings.qrCodeMerchant.isNullOrEmpty()

    /** The merchant that receives a bank QR payment (none for the others), and the account. */
    fun getMerchant(settings: Settings): Pair<String?, Int?> = Pair(if (checkIsBarcode()) settings.qrCodeMerchant else null, accountId)

    companion object {
        /** The accounts paid through an outside party: bank QR, Payoo's card terminal, the card terminal. */
        const val ACCOUNT_QR = 978
        const val ACCOUNT_PAYOO_POS = 6468
        const val ACCOUNT_CARD = 2014
    }
}
