package vn.lordarel.cashiers.data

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
}
