/*
 * Hosts the stock purchase screens. The list fragment fills layoutFragmentOverAll on a fresh
 * start, and a chosen purchase opens its detail fragment in layoutFragmentDetail. Editing moves to
 * OrderStockEditActivity. Both hand-offs carry the OrderStockResult under BUNDLE_ORDER_STOCK. Read
 * and create permission checks go through the injected DataManager.
 */
package vn.lordarel.cashiers.ui.orderstockv2

import android.content.Intent
import android.os.Bundle
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.ui.edit.orderstockeditv2.OrderStockEditActivity
import vn.lordarel.cashiers.ui.orderstockv2.fragment.detail.OrderStockDetailFragment
import vn.lordarel.cashiers.ui.orderstockv2.fragment.overall.OrderStockListFragment
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * Stock purchases: their list, and the lines of the one chosen shown over it.
 */
class OrderStockActivity : BaseActivity() {
    @Inject
    lateinit var dataManager: DataManager

    override fun createLayout() {
        // Injection has to happen before dataManager is read, or the lateinit property throws.
        activityComponent.inject(this)
        setContentView(R.layout.activity_order_stock)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
        // Only on a fresh start; after recreation the fragment manager restores the fragments it
        // held.
        if (savedInstanceState == null) {
            displayFragment(R.id.layoutFragmentOverAll, OrderStockListFragment::class.java.canonicalName!!, Bundle())
        }
    }

    override fun createVariableView() {
    }

    override fun createVariableNormal() {
    }

    fun getReadPermission(): Boolean = dataManager.hasPermission("OrderStock_Read")

    fun getCreatePermission(): Boolean = dataManager.hasPermission("OrderStock_Create")

    /**
     * The purchase goes into the fragment's arguments as a Serializable.
     */
    fun goToFragmentDetail(item: OrderStockResult) {
        displayFragment(R.id.layoutFragmentDetail, OrderStockDetailFragment::class.java.canonicalName!!,
            Bundle().apply { putSerializable(BUNDLE_ORDER_STOCK, item) })
    }

    fun goToEditActivity(item: OrderStockResult) {
        startActivity(Intent(this, OrderStockEditActivity::class.java).putExtra(BUNDLE_ORDER_STOCK, item))
    }

    /** Back closes the lines of a purchase before the screen. */
    override fun onBackPressed() {
        // The detail container is checked first, so back removes an open detail and keeps the
        // list. Only when no detail is shown does the press go to the superclass.
        val detail = supportFragmentManager.findFragmentById(R.id.layoutFragmentDetail)
        if (detail != null) {
            supportFragmentManager.beginTransaction().remove(detail).commit()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Key shared by the detail fragment's arguments and the edit activity's intent extra.
         */
        const val BUNDLE_ORDER_STOCK = "bundle_order_stock"
    }
}
