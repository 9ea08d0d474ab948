/*
 * Receives the result of a delete request and acts only on success: it closes the confirmation
 * dialog, runs the fragment's done action with a success toast, and posts DeletePartner with the
 * list position and partner id.
 */
package vn.lordarel.cashiers.ui.partner.fragment.detail

import android.app.Dialog
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent

internal class DeleteConfirmCallback(private val fragment: PartnerDetailFragment, private val dialog: Dialog) : Function1<Boolean,
        Unit
        > {

    override fun invoke(deleted: Boolean) {
        if (deleted) {
            dialog.dismiss()
            fragment.handlerDoneAction {
                fragment.baseActivity.showToast(fragment.getString(R.string.xoa_du_lieu_thanh_cong), false, 2, true)

            }
            fragment.bus.post(BusEvent.DeletePartner(fragment.mPosition, fragment.mPartner.id))
        }
    }
}
