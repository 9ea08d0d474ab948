package vn.lordarel.cashiers.ui.servedV2.adapter.delegate

import android.view.View

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

internal class MenuConfirmedClickListener(
        private val product: Product,
        private val holder: MenuConfirmedAdapterDelegate.ViewHolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Timer products only show a toast; any other product goes to returnClick with the holder's
        // position at click time.
        if (product.isTimer) {
            (holder.delegate.mActivity as BaseActivity).showToast(R.string.thong_bao_khong_tra_hang_thoi_gian, false, 4)
        } else {
            holder.returnClick(holder.adapterPosition, product)
        }
    }
}
