/*
 * Lets the cashier edit the shipping cost and a horizontal list of additional service charges for
 * one payment's JsonContent, and reports the result back to the pay screen. The JsonContent
 * arrives through the argument bundle in createVariableStart and is handed to the injected
 * presenter in setLayout; views and adapter callbacks then read and update the presenter's copy.
 * Every edit ends in handlerResultScreen(false), which passes handlerMultiUIwh960 two actions: a
 * debounced ChangeAdditionalServices event for PayActivity's bus, or a local recalculation through
 * DataManager.calculator. Edited services also go through a second debounce before being stored as
 * the last used service, and onDestroy posts the final state straight to the bus before detaching
 * the presenter.
 */
package vn.lordarel.cashiers.ui.pay.fragment.additionalServices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import timber.log.Timber

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.AdditionalService
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashiers.ui.custom.listener.NumberTextWatcher
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.pay.PayActivity
import vn.lordarel.cashiers.ui.pay.PayPresenter
import vn.lordarel.cashiers.ui.pay.fragment.adapter.AdditionalServiceAdapter
import vn.lordarel.cashiers.util.extension.convertTextDecimalToDouble
import vn.lordarel.cashiers.util.extension.numberFormat
import vn.lordarel.cashierspos365.ui.basic.BaseActivity
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

class AdditionalServicesFragment : BaseFragment(), AdditionalServicesContract.View {

    companion object {
        /**
         * Key for the Serializable JsonContent argument; createVariableStart casts the value
         * without a null check, so callers must always supply it.
         */
        const val BUNDLE_JSON_CONTENT_VALUE = "bundle_json_content_value"
    }

    @Inject
    lateinit var mDataManager: DataManager

    @Inject
    lateinit var presenter: AdditionalServicesPresenter

    @Inject
    lateinit var adapter: AdditionalServiceAdapter

    /**
     * Settled result-change events for the parent bus: the 300 ms debounce means fast typing posts
     * only the last state, and distinctUntilChanged drops an event equal to the one before it.
     */
    private val mPublishSubject: PublishSubject<BusEvent.ChangeAdditionalServices> by lazy { PublishSubject.create<BusEvent.ChangeAdditionalServices>() }

    /**
     * Edited services waiting 500 ms of quiet before one is stored as the last used service.
     */
    private val mSubjectAdditionalService: PublishSubject<AdditionalService> by lazy { PublishSubject.create<AdditionalService>() }
    /**
     * Assigned in createVariableStart, which has to run before setLayout copies it into the
     * presenter.
     */
    private lateinit var jsonContent: JsonContent

    override fun createVariableStart(bundle: Bundle) {
        jsonContent = bundle.getSerializable(BUNDLE_JSON_CONTENT_VALUE) as JsonContent
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (activity as BaseActivity).activityComponent.inject(this)
        presenter.attachView(this)
        presenter.jsonContent = jsonContent
        return inflater.inflate(R.layout.fragment_additional_services, container, false)
    }

    override fun createVariableView(view: View, savedInstanceState: Bundle?) {

        view.findViewById<TextView>(R.id.tvTotal).text = presenter.jsonContent.total.numberFormat()

        view.findViewById<EditText>(R.id.edtShippingCost).apply {
            setText(jsonContent.safeShippingCost.numberFormat())
            addTextChangedListener(NumberTextWatcher(view.findViewById(R.id.edtShippingCost)) {
                // An empty field counts as 0.0, so clearing the shipping cost removes it instead
                // of handing an empty string to the decimal parser.
                presenter.updateShippingCost(if (it.isEmpty()) 0.0 else it.convertTextDecimalToDouble())
                handlerResultScreen(false)
            })
        }

        initRecyclerAdditionalService()

        view.findViewById<TextView>(R.id.tvAddServices).setOnClickListener {
            presenter.addAdditionalService()
            // Service totals are refreshed before the change is reported, so the reported state
            // already includes the new entry.
            updateAdditionalServiceTotal()
            handlerResultScreen(false)
        }

        mPublishSubject
            .debounce(300, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Timber.e(it)
                },
                onComplete = {},
                onNext = {
                    Timber.e("Send AdditionalService onNext $it")
                    getParent().bus.post(it)
                })

        mSubjectAdditionalService
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Timber.e(it)
                },
                onComplete = {},
                onNext = {
                    Timber.e("Save LastAdditionalService onNext $it")
                    // Services still carrying the default name are not remembered
                    getString(R.string.phu_thu_dich_vu).let { nameDefault ->
                        if (!it.name.contains(nameDefault)) {
                            mDataManager.putLastAdditionalService(it)
                        }
                    }
                })
    }

    override fun onDestroy() {
        // Passing true posts the event directly without the debounce, so the last edit still
        // reaches PayActivity when the fragment goes away before the 300 ms window has passed.
        handlerResultScreen(true)
        presenter.detachView()
        super.onDestroy()
    }

    override fun getParentPresenter(): PayPresenter {
        return getParent().payPresenter
    }

    /**
     * The cast throws if the fragment is hosted by any activity other than PayActivity.
     */
    override fun getParent(): PayActivity {
        return baseActivity as PayActivity
    }

    override fun initRecyclerAdditionalService() {
        // Read once when the list is set up, so later charge calculations use this captured price
        // plus the shipping cost current at edit time.
        val realPrice = getParentPresenter().realPrice
        val recyclerAddServices = view!!.findViewById<BaseRecycleView>(R.id.recyclerAddServices)
        recyclerAddServices.setAdapter(adapter
            .setListener(
                changeName = { position, text ->
                    (adapter.list.get(position) as AdditionalService).let {
                        it.name = text
                        // Rebuilt from the adapter, keeping only AdditionalService rows, so the
                        // stored list follows the adapter's current order and contents.
                        presenter.jsonContent.moreAttributesLocal.additionalServices = adapter.list.mapNotNull { item -> if (item is AdditionalService) item else null }
                        handlerResultScreen(false)
                        mSubjectAdditionalService.onNext(it)
                    }
                },
                changeValue = { position, value ->
                    (adapter.list.get(position) as AdditionalService).let {
                        it.value = value
                        // The base adds shipping to the price; with a realPrice of 100000 and a
                        // shipping cost of 20000, calculateTotal receives 120000.
                        it.calculateTotal(realPrice + jsonContent.safeShippingCost)
                        presenter.jsonContent.moreAttributesLocal.additionalServices = adapter.list.mapNotNull { item -> if (item is AdditionalService) item else null }
                        updateAdditionalServiceTotal()
                        handlerResultScreen(false)
                        mSubjectAdditionalService.onNext(it)
                    }
                },
                changeIsPercent = { position, isPercent ->
                    (adapter.list.get(position) as AdditionalService).let {
                        it.isPercent = isPercent
                        it.calculateTotal(realPrice + jsonContent.safeShippingCost)
                        presenter.jsonContent.moreAttributesLocal.additionalServices = adapter.list.mapNotNull { item -> if (item is AdditionalService) item else null }
                        updateAdditionalServiceTotal()
                        handlerResultScreen(false)
                        mSubjectAdditionalService.onNext(it)
                    }
                },
                removeItem = { position, _ ->
                    presenter.removeAdditionalService(position)
                    handlerResultScreen(false)
                }
            ))

        // isSetAdapter is false because the adapter was already attached just above.
        recyclerAddServices.initLinearLayoutManager(RecyclerView.HORIZONTAL, isSetAdapter = false)

        // A null list means no services were saved, and the adapter stays empty.
        if (jsonContent.moreAttributesLocal.additionalServices != null)
            showAdditionalService(jsonContent.moreAttributesLocal.additionalServices!!)

        updateAdditionalServiceTotal()
    }

    override fun showAdditionalService(additionalServices: List<AdditionalService>) {
        // The adapter is cleared first, so calling this again replaces the rows instead of
        // appending to them.
        adapter.clearAll()
        adapter.insertItem(additionalServices.toMutableList())
    }

    /**
     * The isDefault flag chooses between the immediate bus post used on destroy and the debounced
     * emission or local recalculation used while editing.
     */
    override fun handlerResultScreen(isDefault: Boolean) {
        if (isDefault)
            baseActivity.handlerMultiUIwh960(
                {},
                {
                    getParent().bus.post(BusEvent.ChangeAdditionalServices(presenter.jsonContent.convertMoreAttributesLocalToString()))
                })
        else
            baseActivity.handlerMultiUIwh960(
                {
                    mPublishSubject.onNext(BusEvent.ChangeAdditionalServices(presenter.jsonContent.convertMoreAttributesLocalToString()))
                },
                {
                    // The second action recomputes the payment total from the edited JsonContent
                    // and shows it here instead of notifying the parent.
                    updateTotal(mDataManager.calculator(presenter.jsonContent))
                })
    }

    override fun updateTotal(value: Double) {
        view!!.findViewById<TextView>(R.id.tvTotal).text = value.numberFormat()
    }

    override fun updateAdditionalServiceTotal() {
        presenter.jsonContent?.apply {
            // sumAdditionalServices must run before totalAdditionalServices is read below, or the
            // labels would show the previous sum.
            sumAdditionalServices()
            // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift
            // when the first service is added.
            view!!.findViewById<TextView>(R.id.tvTotalServices).visibility = if (moreAttributesLocal.additionalServices.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvTotalServices).text = totalAdditionalServices.numberFormat()
            // The fee shows services plus shipping; for example, services of 15000 with shipping
            // of 20000 display 35000.
            view!!.findViewById<TextView>(R.id.tvTotalFee).text = (totalAdditionalServices + safeShippingCost).numberFormat()
        }
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {}

    override fun createVariableReload(bundle: Bundle) {}
}
