/*
 * Reacts to a newly created partner group by showing a success toast through the fragment's
 * activity and posting an AddGroupPartner event on the fragment's bus with the group it receives.
 */
package vn.lordarel.cashiers.ui.partner.fragment.detail

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.model.PartnerGroup

internal class AddGroupPartnerCallback(
        private val fragment: PartnerDetailFragment,
        private val newGroup: PartnerGroup
) : Function1<PartnerGroup, Unit> {

    override fun invoke(group: PartnerGroup) {
        fragment.baseActivity.showToast(
            fragment.getString(R.string.them_moi_thanh_cong),
            false,
            2
        )
        fragment.bus.post(BusEvent.AddGroupPartner(group))
    }
}
