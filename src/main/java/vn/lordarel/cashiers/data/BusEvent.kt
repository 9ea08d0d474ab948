package vn.lordarel.cashiers.data

import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.data.model.PartnerGroup
import vn.lordarel.cashiers.data.model.JsonContent

/**
 * Events posted on the app's EventBus.
 */
object BusEvent {
    /** The server answered 401: the session is gone. */
    class AuthenticationError

    /** The orders of the rooms changed. */
    class UpdateStateRoom

    /** The label template being edited changed: content is its whole text. */
    class EditTempPrint(val content: String)

    /** A stock purchase was saved: its lists load again. */
    class ActionReload

    /** The customer list's rows: added at, changed at, removed from a position. */
    class InsertPartner(val position: Int, val partner: Partner)

    class UpdatePartner(val position: Int, val partner: Partner)

    class DeletePartner(val position: Int, val id: Int)

    /** A customer group was added on the server. */
    class AddGroupPartner(val group: PartnerGroup)

    /** The customer chosen for an order. */
    class PartnerChooseCompleted(val partner: Partner)

    /** The surcharges of the order being paid changed: content is its MoreAttributes text. */
    data class ChangeAdditionalServices(val content: String?) {
        constructor(jsonContent: JsonContent) : this(jsonContent.moreAttributes)
    }

    /** The order being paid is counted again. */
    class RecountOrder
}
