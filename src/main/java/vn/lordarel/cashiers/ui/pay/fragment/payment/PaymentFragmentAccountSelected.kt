/*
 * Handles the choice of a payment account by storing its id and list index in the fragment's
 * SendChangePayment, then branching on that id. The QR account only shows a toast. The card
 * account pays with the first element of the cached print data, or shows the same toast when
 * nothing is cached. Any other account goes to the presenter's sendChangePayment, whose callback
 * posts RecountOrder to the parent's bus.
 */
package vn.lordarel.cashiers.ui.pay.fragment.payment

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.model.Account

class PaymentFragmentAccountSelected(private val owner: PaymentFragmentAccountChooser) : (Int, Account) -> Unit {
    override fun invoke(index: Int, account: Account) {
        owner.paymentFragment.mSendChangePayment!!.setAccountId(account.id)
        owner.paymentFragment.mSendChangePayment!!.setIndexAccountId(index)
        // Branches on the id just stored, so the setter must run before this.
        when (owner.paymentFragment.mSendChangePayment!!.getAccountId()) {
            SendChangePayment.ACCOUNT_QR ->
                owner.activity.showToast(R.string.chon_phuong_thuc_thanh_toan_khac, false, 4)

            SendChangePayment.ACCOUNT_CARD -> {
                val json = owner.paymentFragment.mCacheDataPrintRepeat?.run { this.first }
                if (json == null) {
                    owner.activity.showToast(R.string.chon_phuong_thuc_thanh_toan_khac, false, 4)
                } else {
                    owner.paymentFragment.payByCard(json)
                }
            }
            else -> {
                owner.paymentFragment.getPresenter().sendChangePayment(owner.activity, owner.paymentFragment.mSendChangePayment!!) {
                    owner.paymentFragment.getParent().getBus().post(BusEvent.RecountOrder())
                }
            }
        }
    }
}
