/*
 * Shows two horizontal lists of kitchen lines and hands user actions on them to an injected
 * presenter, which later calls back through showProduct, the progress methods and syncMessage.
 * Setup runs in a fixed order: injection and presenter attach while the layout is inflated, then
 * the adapters and listeners, then bus registration and the first load. The isViewVisible flag
 * shared between the lifecycle callbacks and the bus handler decides whether a room-state event
 * triggers a reload. onDestroy undoes the bus registration and the presenter attach.
 */
package vn.lordarel.cashiers.ui.kitchen.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_kichen_detail.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.kitchen.KitchenActivity
import vn.lordarel.cashiers.ui.kitchen.adapter.KitchenAdapter
import vn.lordarel.cashiers.ui.main.MainActivity
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

class KitchenDetailFragment : BaseFragment(), KitchenDetailContract.View {
    @Inject
    lateinit var kitDoneAdapter: KitchenAdapter

    @Inject
    lateinit var kitDevAdapter: KitchenAdapter

    @Inject
    lateinit var presenter: KitchenDetailPresenter

    @Inject
    lateinit var bus: EventBus

    /**
     * True only between onResume and onStop; onUpdateRoomState reads it so that hidden screens
     * skip reloads.
     */
    private var isViewVisible = false


    companion object {
        const val BUNDLE_NAME_CLASS_CALL_FRAGMENT = "bundle_name_class_call_fragment"
    }

    private var isFirstLoadRun = false
    private lateinit var mNameParentClass:String

    /**
     * Missing keys fall back to an empty string so the lateinit field is set, and
     * onSaveInstanceState writes the value back so it survives recreation.
     */
    override fun createVariableStart(bundle: Bundle) {
        mNameParentClass = bundle.getString(BUNDLE_NAME_CLASS_CALL_FRAGMENT) ?: ""
    }
    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Injection must come before attachView, because presenter is a lateinit field filled by
        // this call.
        baseActivity.activityComponent.inject(this)
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_kichen_detail, container, false)
    }

    override fun createVariableView(view: View?, savedInstanceState: Bundle?) {
        // Each setListener takes three callbacks: the first does nothing, the second updates one
        // line, and the third sets isAll to true. The done list always passes isDev false.
        requireView().recycleKitchenDone.adapter = kitDoneAdapter.setListener({ _, _ ->
        }, { _, product ->
            presenter.updateProductKitchen(product, false)
        }, { _, product ->
            presenter.updateProductKitchen(product, false, true)
        })
        requireView().recycleKitchenDone.initLinearLayoutManager(RecyclerView.HORIZONTAL, false)
        // Same wiring as the done list, except every action passes isDev true.
        requireView().recycleKitchenDev.adapter = kitDevAdapter.setListener({ _, _ ->
        }, { _, product ->
            presenter.updateProductKitchen(product, true)
        }, { _, product ->
            presenter.updateProductKitchen(product, true, true)
        })
        requireView().recycleKitchenDev.initLinearLayoutManager(RecyclerView.HORIZONTAL, false)
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
        // EventBus throws if the same subscriber registers twice, so the guard covers repeated
        // setup.
        if (!bus.isRegistered(this))
            bus.register(this)
        setHasOptionsMenu(true)
        isFirstLoadRun = true
        // The first load uses the default idGroup 0 and typeClick, and it shows the progress
        // indicator.
        presenter.loadRooms(isLoadFirst = true, isShowProgress = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(BUNDLE_NAME_CLASS_CALL_FRAGMENT,mNameParentClass)
    }

    override fun createVariableReload(bundle: Bundle) {

    }

    override fun onDestroy() {
        // Unregistering first stops bus events from reaching the presenter after it is detached.
        bus.unregister(this)
        presenter.detachView()
        super.onDestroy()
    }

    override fun showProduct(productDones: List<Product>, productDevs: List<Product>) {
        // Copies both incoming lists into mutable lists before giving them to the adapters.
        kitDoneAdapter.list = productDones.toMutableList()
        kitDevAdapter.list = productDevs.toMutableList()
    }

    override fun displayProgress(isShow: Boolean) {
        requireView().progressLoading.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    var isLoading = false

    override fun onStop() {
        super.onStop()
        isViewVisible = false
    }

    override fun onResume() {
        super.onResume()
        isLoading = false
        isViewVisible = true
        isFirstLoadRun = false
    }

    override fun syncMessage(isDone: Boolean) {
        // A true value shows the sync-success toast. A false value shows the check-internet
        // message.
        if (isDone) {
            baseActivity.showToast(R.string.dong_bo_du_lieu_thanh_cong, false, 2)
        } else {
            baseActivity.showMessageCheckInternet()
        }
    }

    /**
     * Redraws both lists without changing their data, so rows that show time values refresh in
     * place.
     */
    override fun updateUITimeData() {
        kitDoneAdapter.notifyDataSetChanged()
        kitDevAdapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.cloud, menu)
    }


    override fun displayProgressDialog(isShow: Boolean) {
        (baseActivity as MainActivity).displayProgressDialog(isShow)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateRoomState(event: BusEvent.UpdateStateRoom) {
       // Events that arrive after onStop are dropped, and onResume does not reload on its own.
       if(isViewVisible)
           presenter.loadRooms(isLoadFirst = false, isShowProgress = true)
    }

    override fun getParent(): KitchenActivity {
        return baseActivity as KitchenActivity
    }
}
