package vn.lordarel.cashiers.ui.pay.fragment.payment

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Account
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * The accounts to pay with (cash, then the shop's accounts: banks, bank QR, card terminal), to
 * choose one.
 */
class PaymentFragmentAccountChooser(val paymentFragment: PaymentFragment, val activity: BaseActivity) {
    val accounts: List<Account> = listOf(Account(0, activity.getString(R.string.tien_mat))) + paymentFragment.getSession().accounts

    fun show() = activity.showDialogSingleChoice(activity.getString(R.string.hinh_thuc_thanh_toan), accounts.map { it.name },
        paymentFragment.mSendChangePayment.getIndexAccountId(), true, activity.getString(R.string.chon)) { index, _ ->
        PaymentFragmentAccountSelected(this).invoke(index, accounts[index])
    }
}
