/*
 * Defines the roles for the additional-services screen. The presenter edits the service list and
 * the shipping cost, then pushes results back through the View. The View also exposes the
 * enclosing PayActivity and its PayPresenter, which hold the order's base price.
 */
package vn.lordarel.cashiers.ui.pay.fragment.additionalServices

import vn.lordarel.cashiers.data.model.AdditionalService
import vn.lordarel.cashiers.ui.pay.PayActivity
import vn.lordarel.cashiers.ui.pay.PayPresenter
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object AdditionalServicesContract {
    interface View : MvpView {
        fun getParent(): PayActivity

        fun getParentPresenter(): PayPresenter

        fun updateTotal(value: Double)

        fun updateAdditionalServiceTotal()

        /**
         * Calls made without an argument pass isDefault = true.
         */
        fun handlerResultScreen(isDefault: Boolean = true)

        fun initRecyclerAdditionalService()

        fun showAdditionalService(additionalServices: List<AdditionalService>)
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun updateShippingCost(shippingCost: Double)
        abstract fun addAdditionalService()
        abstract fun removeAdditionalService(position: Int)
    }
}
