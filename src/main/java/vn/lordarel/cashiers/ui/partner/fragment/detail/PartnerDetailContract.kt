/*
 * Defines the contract for the partner detail screen: the View the fragment implements and the
 * abstract Presenter that loads groups, saves, deletes, creates groups and prints partners.
 * Presenter operations report their outcome through callbacks instead of return values, and the
 * listeners in this package call into both sides.
 */
package vn.lordarel.cashiers.ui.partner.fragment.detail

import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.data.model.PartnerGroup
import vn.lordarel.cashiers.data.model.PartnerOnline
import vn.lordarel.cashiers.ui.basic.fragment.FragmentView
import vn.lordarel.cashiers.ui.partner.PartnerActivity
import vn.lordarel.cashierspos365.ui.basic.BasePresenter
import vn.lordarel.cashierspos365.ui.basic.MvpView

object PartnerDetailContract {
    interface View : MvpView, FragmentView {
        fun showErrorMessage(error: Throwable? = null)

        fun displayUITypeAction()

        fun getParent(): PartnerActivity?

        fun handlerDoneAction(actionDone: () -> Unit)

        /**
         * SaveClickListener calls this right before insertOrUpdatePartner.
         */
        fun handlerPartnerBeforeSend()
    }

    abstract class Presenter : BasePresenter<View>() {
        abstract fun getPartnerGroup()
        /**
         * The fragment supplies mCompareDebt and mComparePoint, and doAction receives the saved
         * Partner.
         */
        abstract fun insertOrUpdatePartner(
            partner: PartnerOnline,
            compareDebt: Double,
            comparePoint: Int,
            doAction: (Partner) -> Unit
        )

        /**
         * doAction gets whether the delete succeeded, and DeleteConfirmCallback acts only on true.
         */
        abstract fun deletePartner(partner: Partner, doAction: (Boolean) -> Unit)
        abstract fun initData(partner: Partner?, doAction: (PartnerOnline) -> Unit)
        abstract fun addNewPartnerGroup(partnerGroup: PartnerGroup, doAction: (PartnerGroup) -> Unit)

        abstract fun printCodePartner(partner: Partner?)
    }
}
