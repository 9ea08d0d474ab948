/*
 * Shows the order's amounts on the payment screen by reading the JsonContent held by the
 * activity's PayPresenter, and gives that same object to its own DetailPayPresenter, so voucher
 * changes made there act on the order the rest of the screen reads. Voucher changes post
 * BusEvent.RecountOrder on the activity's bus rather than recounting here. showOrder reads the
 * figures as they are when it runs, so new totals appear only when it runs again. Quick cash
 * amounts go to the PaymentFragment in layoutFragmentPayment, when one is there.
 */
package vn.lordarel.cashiers.ui.pay.fragment.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlin.math.ceil
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.pay.PayActivity
import vn.lordarel.cashiers.ui.pay.PayPresenter
import vn.lordarel.cashiers.ui.pay.fragment.adapter.delegates.ValueSuggestionAdapterDelegate
import vn.lordarel.cashiers.ui.pay.fragment.adapter.delegates.VoucherDeleteAdapterDelegate
import vn.lordarel.cashiers.ui.pay.fragment.payment.PaymentFragment
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashiers.util.extension.numberFormat
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * The order's amounts on the payment screen: its lines, shipping and surcharges, its vouchers, and
 * quick amounts of cash to receive.
 */
class DetailPayFragment : BaseFragment(), DetailPayContract.View {
    @Inject
    lateinit var presenter: DetailPayPresenter

    @Inject
    lateinit var dataManager: DataManager

    private val vouchers = BaseRecycleAdapter()
    private val suggestions = BaseRecycleAdapter()
    private val mDisposables = CompositeDisposable()

    /**
     * The cast needs the fragment to be hosted by a PayActivity; under any other activity this
     * throws ClassCastException.
     */
    override val parentPresenter: PayPresenter
        get() = (baseActivity as PayActivity).payPresenter

    override fun createVariableStart(bundle: Bundle) {}

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Injection has to come first, because the presenter used on the next two lines is an
        // injected lateinit field.
        baseActivity.activityComponent.inject(this)
        presenter.attachView(this)
        // This assigns the same object, not a copy, so the voucher list this presenter edits is
        // the one showOrder later reads from parentPresenter.
        presenter.jsonContent = parentPresenter.jsonContent
        return inflater.inflate(R.layout.fragment_detail_pay, container, false)
    }

    override fun createVariableView(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.tvAdditionalServices).setOnClickListener { (baseActivity as PayActivity).showAdditionalServices() }
        view.findViewById<View>(R.id.tvVoucher).setOnClickListener { chooseVoucher() }
        view.findViewById<RecyclerView>(R.id.recyclerVoucher).apply {
            layoutManager = LinearLayoutManager(context)
            // realPrice is read once here and the delegate gets that number, so later changes to
            // the order do not reach it.
            adapter = vouchers.addDelegates(VoucherDeleteAdapterDelegate(baseActivity, parentPresenter.realPrice) {
                // The voucher is toggled on the shared order first; the recount event goes out
                // only after that.
                presenter.addOrRemoveVoucher(it)
                baseActivity.bus.post(BusEvent.RecountOrder())
            })
        }
        view.findViewById<RecyclerView>(R.id.recyclerValueSuggestion).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // The safe cast makes the tap do nothing when layoutFragmentPayment holds no
            // PaymentFragment.
            adapter = suggestions.addDelegates(ValueSuggestionAdapterDelegate(baseActivity, 0) { value ->
                (baseActivity.supportFragmentManager.findFragmentById(R.id.layoutFragmentPayment) as? PaymentFragment)?.setAmountReceived(value)
            })
        }
        // Runs last because it fills the two adapters set up just above.
        showOrder()
    }

    /** The shop's vouchers to put on the bill (or take off it). */
    private fun chooseVoucher() {
        // The vouchers load on the io scheduler and arrive on the main thread, where the dialog is
        // shown. The subscription is kept in mDisposables so onDestroy can drop it. A failure
        // becomes a toast, and each emitted list opens its own dialog with nothing preselected
        // (-1).
        mDisposables.add(dataManager.vouchers.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onError = { baseActivity.showToast(it.getMessageError(requireContext()), false, 1) },
            onNext = { list ->
                baseActivity.showDialogSingleChoice(getString(R.string.voucher_ma_giam_gia), list.map { it.code }, -1, true, getString(R.string.chon)) { index, _ ->
                    presenter.addOrRemoveVoucher(list[index])
                    // The index from the dialog selects the same element of list whose codes were
                    // shown.
                    baseActivity.bus.post(BusEvent.RecountOrder())
                }
            }))
    }

    /** The amounts as counted now, and round amounts of cash above the total. */
    fun showOrder() {
        val json = parentPresenter.jsonContent
        // Needs the view, so it can only run after setLayout has returned one.
        requireView().findViewById<TextView>(R.id.tvRealPrice).text = getString(R.string.tien_hang_ff1s, parentPresenter.realPrice.numberFormat())
        requireView().findViewById<TextView>(R.id.tvAdditionalServices).text =
            getString(R.string.phi_giao_hang_phu_thu_ff1s, (json.safeShippingCost + json.totalAdditionalServices).numberFormat())
        // The count and the list both come from moreAttributesLocal.vouchers, so they agree.
        countVoucherApply(json.moreAttributesLocal.vouchers.size)
        vouchers.setList(json.moreAttributesLocal.vouchers)
        // The total comes first, then the total rounded up to each step. For a total of 123000
        // this gives 123000, 130000, 150000, 200000 and 500000, and take(4) keeps the first four.
        // For 100000 the steps collapse through distinct to 100000 and 500000. A total of zero or
        // less leaves nothing after the filter.
        suggestions.setList((listOf(json.total) + listOf(10000.0, 50000.0, 100000.0, 500000.0).map { ceil(json.total / it) * it })
            .filter { it > 0 }.distinct().take(4))
    }

    override fun countVoucherApply(count: Int) {
        requireView().findViewById<TextView>(R.id.tvVoucher).text = getString(R.string.voucher_ff1d, count)
    }

    override fun onDestroy() {
        // Clearing the subscription stops a late voucher list from opening a dialog after the
        // fragment is gone.
        mDisposables.clear()
        presenter.detachView()
        super.onDestroy()
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {}

    override fun createVariableReload(bundle: Bundle) {}
}
