/*
 * Handles the save button. It guards against repeated taps, requires update permission for
 * existing partners, skips the save while the presenter is busy and validates name and email. It
 * then prepares the partner and asks the presenter to insert or update it. When the save succeeds,
 * the returned partner is posted on the bus as a chooser result, an update or an insert, depending
 * on fromRestaurant and whether the partner already has an id.
 */
package vn.lordarel.cashiers.ui.partner.fragment.detail

import android.view.View
import kotlin.jvm.internal.Ref
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.model.PartnerOnline

internal class SaveClickListener(
        private val fragment: PartnerDetailFragment,
        private val isClick: Ref.BooleanRef
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // isClick blocks double taps. It is cleared on each early return and on failed validation,
        // and, after the request is sent, when it fails (PartnerDetailFragment.showErrorMessage).
        if (isClick.element) return
        isClick.element = true
        fragment.baseActivity.hideSoftKeyboard()
        // A positive id marks an existing partner. When getParent() is null, the comparison with
        // false fails, so the permission check is skipped.
        if (fragment.mPartner.id > 0 && fragment.getParent()?.getUpdatePermission() == false) {
            fragment.baseActivity.showToast(
                R.string.thong_bao_khong_co_quyen_su_dung,
                false,
                4
            )
            isClick.element = false
            return
        }

        if (fragment.presenter.onProgress) {
            isClick.element = false
            return
        }

        // Both checks must pass, and checkEmail runs only if checkName passed.
        if (fragment.checkName() && fragment.checkEmail()) {

            fragment.handlerPartnerBeforeSend()
            fragment.presenter.insertOrUpdatePartner(
                fragment.presenter.partnerOnline ?: PartnerOnline(),
                fragment.mCompareDebt,
                fragment.mComparePoint
            ) {
                // In the restaurant flow, only PartnerChooseCompleted is posted, with no list
                // event, image reset or done action.
                if (fragment.fromRestaurant) {
                    fragment.bus.post(BusEvent.PartnerChooseCompleted(it))
                    return@insertOrUpdatePartner
                }
                if (fragment.mPartner.id > 0) {
                    fragment.bus.post(BusEvent.UpdatePartner(fragment.mPosition, it))
                } else {
                    // A new partner is inserted at list position 0, while an update keeps the
                    // fragment's mPosition.
                    fragment.bus.post(BusEvent.InsertPartner(0, it))
                }
                fragment.getParent()?.presenter?.setProductImage(null)
                fragment.handlerDoneAction {
                    fragment.baseActivity.showToast(
                        fragment.getString(R.string.cap_nhat_du_lieu_thanh_cong),
                        false,
                        2,
                        true
                    )
                }
            }
        } else {
            isClick.element = false
        }
    }
}
