/*
 * Keeps the order's additional service surcharges in
 * jsonContent.moreAttributesLocal.additionalServices and prices them against the base amount of
 * real price plus shipping cost. Each operation copies the list into a mutable one, changes it,
 * stores it back and asks the view to redraw. addAdditionalService takes the real price from
 * jsonContent, while remove and shipping updates read it from the parent PayPresenter. jsonContent
 * is a public field, and every method reads it at call time.
 */
package vn.lordarel.cashiers.ui.pay.fragment.additionalServices

import android.content.Context
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.AdditionalService
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashierspos365.injection.ApplicationContext
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class AdditionalServicesPresenter @Inject constructor(@ApplicationContext private val mContext: Context,
                                    private val mDataManager: DataManager)
    : AdditionalServicesContract.Presenter() {

    private val mDisposables: CompositeDisposable by lazy { CompositeDisposable() }

    var jsonContent: JsonContent = JsonContent()


    override fun addAdditionalService() {
        val currentAdditionalServices = this.jsonContent.moreAttributesLocal.additionalServices?.toMutableList()
                ?: mutableListOf()
        val amount = this.jsonContent.realPrice(this.mContext.resources) + this.jsonContent.safeShippingCost
        val lastAdditionalService = mDataManager.lastAdditionalService
        // Null when there is no stored last service or when no entry in the list shares its name.
        val duplicate = lastAdditionalService?.let { last -> currentAdditionalServices.find { last.name ==  it.name} }
        // The last used service is reused only if no entry has its name. Otherwise a new one is
        // named from the string resource plus "#" and the next index, so with two entries present
        // the new one ends in "#3".
        val additionalService =  if (lastAdditionalService != null && duplicate == null) {
            lastAdditionalService
        } else {
            AdditionalService(this.mContext.getString(R.string.phu_thu_dich_vu) + "#" + (currentAdditionalServices.size + 1).toString())
        }
        // Only the new service is priced here; existing entries are not recalculated.
        additionalService.calculateTotal(amount)
        currentAdditionalServices.add(additionalService)
        this.jsonContent.moreAttributesLocal.additionalServices = currentAdditionalServices
        view.showAdditionalService(currentAdditionalServices)
    }

    override fun removeAdditionalService(position: Int) {
        val currentAdditionalServices = this.jsonContent.moreAttributesLocal.additionalServices?.toMutableList()
                ?: mutableListOf()
        // A position equal to or greater than the list size leaves the list and the view
        // unchanged.
        var hasItemAtPosition = currentAdditionalServices.size > position
        if (hasItemAtPosition) {
            currentAdditionalServices.removeAt(position)
            this.jsonContent.moreAttributesLocal.additionalServices = currentAdditionalServices
            val amount = view.getParentPresenter().realPrice + this.jsonContent.safeShippingCost
            // The remaining services are recalculated against the current base amount before the
            // view redraws them.
            this.jsonContent.calculateAdditionalServices(amount)
            view.showAdditionalService(currentAdditionalServices)
            view.updateAdditionalServiceTotal()
        }
    }

    override fun updateShippingCost(shippingCost: Double) {
        this.jsonContent.shippingCost = shippingCost
        val currentAdditionalServices = this.jsonContent.moreAttributesLocal.additionalServices?.toMutableList()
                ?: mutableListOf()
        // Services are recalculated only when at least one is percent-based;
        // updateAdditionalServiceTotal runs in every case.
        val hasPercentAdditionalService = currentAdditionalServices.firstOrNull{ it.isPercent}
        if (hasPercentAdditionalService != null) {
            this.jsonContent.moreAttributesLocal.additionalServices = currentAdditionalServices
            val amount = view.getParentPresenter().realPrice + this.jsonContent.safeShippingCost
            this.jsonContent.calculateAdditionalServices(amount)
            view.showAdditionalService(currentAdditionalServices)
        }
        view.updateAdditionalServiceTotal()
    }

    override fun detachView() {
        super.detachView()
        // clear disposes the tracked subscriptions but keeps the container usable for a later
        // attach.
        mDisposables.clear()
    }
}
