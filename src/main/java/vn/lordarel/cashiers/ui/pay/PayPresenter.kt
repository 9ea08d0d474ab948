package vn.lordarel.cashiers.ui.pay

import android.content.Context
import javax.inject.Inject
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashierspos365.injection.ApplicationContext
import vn.lordarel.cashierspos365.injection.ConfigPersistent

/**
 * The order being paid, shared by the payment screen's parts, and its totals.
 */
@ConfigPersistent
class PayPresenter @Inject constructor(private val dataManager: DataManager, @ApplicationContext private val context: Context) {
    var jsonContent = JsonContent()

    /** The lines less the order's discount ratio. */
    val realPrice: Double
        get() = jsonContent.realPrice(context.resources)

    /** Counts the surcharges, the vouchers and the total again. */
    fun recount() {
        jsonContent.sumAdditionalServices()
        jsonContent.sumVoucher(realPrice + jsonContent.totalAdditionalServices)
        jsonContent.total = dataManager.calculator(jsonContent)
    }
}
