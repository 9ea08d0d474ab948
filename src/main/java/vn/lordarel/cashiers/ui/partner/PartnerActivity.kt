package vn.lordarel.cashiers.ui.partner

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import javax.inject.Inject
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.ui.partner.fragment.detail.PartnerDetailFragment
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * The customers. A tap opens one in the form over the list, the add button a new one; opened
 * with EXTRA_FROM_RESTAURANT, a tap (or a new customer saved) chooses the order's customer instead.
 */
class PartnerActivity : BaseActivity() {
    @Inject
    lateinit var presenter: PartnerPresenter

    private val partners = mutableListOf<Partner>()
    private lateinit var adapter: ArrayAdapter<String>
    private var fromRestaurant = false

    override fun createLayout() {
        activityComponent.inject(this)
        setContentView(R.layout.activity_partner)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
        fromRestaurant = intent.getBooleanExtra(EXTRA_FROM_RESTAURANT, false)
    }

    override fun createVariableView() {
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        findViewById<ListView>(R.id.listPartner).let {
            it.adapter = adapter
            it.setOnItemClickListener { _, _, position, _ ->
                if (fromRestaurant) bus.post(BusEvent.PartnerChooseCompleted(partners[position])) else showDetail(partners[position], position)
            }
        }
        findViewById<View>(R.id.btnAddPartner).setOnClickListener { showDetail(Partner(), 0) }
    }

    override fun createVariableNormal() {
        presenter.loadPartners({ showToast(it.getMessageError(this), false, 1) }) {
            partners.addAll(it)
            showPartners()
        }
    }

    private fun showPartners() {
        adapter.clear()
        adapter.addAll(partners.map { "${it.code} ${it.name} ${it.phone}".trim() })
    }

    private fun showDetail(partner: Partner, position: Int) {
        displayFragment(R.id.layoutFragmentDetail, PartnerDetailFragment::class.java.canonicalName!!, Bundle().apply {
            putSerializable(PartnerDetailFragment.BUNDLE_PARTNER, partner)
            putInt(PartnerDetailFragment.BUNDLE_POSITION, position)
            putBoolean(PartnerDetailFragment.BUNDLE_FROM_RESTAURANT, fromRestaurant)
        })
    }

    fun getUpdatePermission(): Boolean = presenter.hasUpdatePermission()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInsertPartner(event: BusEvent.InsertPartner) {
        partners.add(event.position, event.partner)
        showPartners()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdatePartner(event: BusEvent.UpdatePartner) {
        partners[event.position] = event.partner
        showPartners()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePartner(event: BusEvent.DeletePartner) {
        partners.removeAt(event.position)
        showPartners()
    }

    /** The form being shown offers the new group too. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddGroupPartner(event: BusEvent.AddGroupPartner) {
        (supportFragmentManager.findFragmentById(R.id.layoutFragmentDetail) as? PartnerDetailFragment)?.presenter?.partnerGroups?.add(event.group)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPartnerChooseCompleted(event: BusEvent.PartnerChooseCompleted) {
        if (fromRestaurant) finish()
    }

    /** Back closes the form before the screen. */
    override fun onBackPressed() {
        val detail = supportFragmentManager.findFragmentById(R.id.layoutFragmentDetail)
        if (detail != null) supportFragmentManager.beginTransaction().remove(detail).commit() else super.onBackPressed()
    }

    override fun onDestroy() {
        presenter.detach()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FROM_RESTAURANT = "extra_from_restaurant"
    }
}
