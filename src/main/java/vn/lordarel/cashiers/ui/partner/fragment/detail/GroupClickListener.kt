/*
 * Opens a multi-choice dialog listing the presenter's partner groups, with groupChooseds
 * preselected. On apply, it stores the picked indexes on the presenter, shows the returned names
 * on btnGroup and copies the selection onto the online partner.
 */
package vn.lordarel.cashiers.ui.partner.fragment.detail

import android.view.View
import android.widget.Button
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.PartnerGroupMember

internal class GroupClickListener(private val fragment: PartnerDetailFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.baseActivity.showDialogMultiChoice(
            fragment.getString(R.string.chon_nhom),
            fragment.presenter.partnerGroups.map {
                // An unnamed group gets an empty label, which keeps one entry per group so dialog
                // indexes line up with partnerGroups.
                it.name ?: ""
            },
            fragment.presenter.groupChooseds, false,
            fragment.getString(R.string.ap_dung),
            { ids, names ->
                fragment.presenter.groupChooseds = ids.toMutableList()
                fragment.view!!.findViewById<Button>(R.id.btnGroup).text = names
                if (fragment.presenter.groupChooseds.isNotEmpty()) {
                    // The chosen ids are indexes into partnerGroups, and each becomes a member
                    // holding that group's id. For example, picks [0, 2] give members for the
                    // first and third groups.
                    fragment.presenter.partnerOnline?.partnerGroupMembers =
                        fragment.presenter.groupChooseds.map {
                            PartnerGroupMember(
                                fragment.presenter.partnerGroups[it].id
                            )
                        }

                    fragment.presenter.partnerOnline?.selectedPartnerGroups =
                        fragment.presenter.partnerOnline?.partnerGroupMembers?.map {
                            // This relies on every member built just above carrying a non-null
                            // groupId.
                            it.groupId!!
                        }
                } else {
                    // When nothing is selected, both fields are set to null rather than to empty
                    // lists.
                    fragment.presenter.partnerOnline?.partnerGroupMembers = null
                    fragment.presenter.partnerOnline?.selectedPartnerGroups = null
                }
            })
    }
}
