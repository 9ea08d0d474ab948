/*
 * Holds the order's JsonContent and toggles vouchers in it by id: a voucher not yet listed is
 * added, and a listed one with the same id is removed. After each change the view gets the new
 * count and the voucher sum is recomputed.
 */
package vn.lordarel.cashiers.ui.pay.fragment.detail

import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashiers.data.model.Voucher
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class DetailPayPresenter @Inject constructor(private val mDataManager: DataManager) : DetailPayContract.Presenter() {
    private val mDisposables: CompositeDisposable by lazy { CompositeDisposable() }
    var jsonContent = JsonContent()

    /**
     * Clearing rather than disposing lets the same CompositeDisposable accept new subscriptions if
     * the view attaches again.
     */
    override fun detachView() {
        super.detachView()
        mDisposables.clear()
    }

    /**
     * Works on a copy of the voucher list and stores it back afterwards. voucherExist is checked
     * first, so first{} here always finds a match.
     */
    override fun addOrRemoveVoucher(voucher: Voucher) {
        var listVoucher = jsonContent.moreAttributesLocal.vouchers.toMutableList()
        if (voucherExist(voucher)) {
            var voucherHasDelete = listVoucher.first { it.id == voucher.id }
            listVoucher.remove(voucherHasDelete)
        } else {
            listVoucher.add(voucher)
        }
        view.countVoucherApply(listVoucher.count())
        jsonContent.moreAttributesLocal.vouchers = listVoucher
        jsonContent.sumVoucher(view.parentPresenter.realPrice
                + jsonContent.totalAdditionalServices)
    }

    override fun voucherExist(voucher: Voucher): Boolean {
        return jsonContent.moreAttributesLocal.vouchers.any { x -> x.id == voucher.id }
    }
}
