package vn.lordarel.cashiers.ui.orderstockv2.fragment.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.OrderStockListDetailResult
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.orderstockv2.OrderStockActivity
import vn.lordarel.cashiers.ui.orderstockv2.adapter.OrderStockDetailAdapter
import vn.lordarel.cashiers.ui.orderstockv2.adapter.delegate.OrderStockDetailDelegate
import vn.lordarel.cashiers.util.extension.formatPriceTimeDescription
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * A stock purchase and its lines, to read.
 */
class OrderStockDetailFragment : BaseFragment(), OrderStockDetailContract.View {
    @Inject
    lateinit var presenter: OrderStockDetailPresenter

    private lateinit var order: OrderStockResult
    private val linesAdapter by lazy { OrderStockDetailAdapter(OrderStockDetailDelegate(baseActivity, false)) }

    override fun createVariableStart(bundle: Bundle) {
        order = requireArguments().getSerializable(OrderStockActivity.BUNDLE_ORDER_STOCK) as OrderStockResult
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        baseActivity.activityComponent.inject(this)
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_order_stock_detail, container, false)
    }

    override fun createVariableView(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tvOrderStockInfo).text = getString(
            R.string.thong_tin_nhap_hang, order.code, order.partner.name, order.documentDateDisplay.orEmpty(),
            order.totalPayment.formatPriceTimeDescription()
        )
        view.findViewById<BaseRecycleView>(R.id.recycleList).apply {
            setAdapter(linesAdapter)
            initLinearLayoutManager(RecyclerView.VERTICAL)
        }
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
        presenter.loadDetail(order.id)
    }

    override fun createVariableReload(bundle: Bundle) {
    }

    override fun showDetail(lines: List<OrderStockListDetailResult>) {
        linesAdapter.setList(lines)
    }

    override fun showError(message: String) {
        baseActivity.showToast(message, false, 1)
    }

    override fun onDestroyView() {
        presenter.detachView()
        super.onDestroyView()
    }
}
