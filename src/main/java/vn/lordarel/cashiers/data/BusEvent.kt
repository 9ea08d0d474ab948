package vn.lordarel.cashiers.data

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

    /** The surcharges of the order being paid changed: content is its MoreAttributes text. */
    data class ChangeAdditionalServices(val content: String?) {
        constructor(jsonContent: JsonContent) : this(jsonContent.moreAttributes)
    }

    /** The order being paid is counted again. */
    class RecountOrder
}
