package vn.lordarel.cashiers.data.model

/**
 * A table-transfer slip: the order moved from roomName [pos] to newRoomName [newPos].
 */
data class PrintTransform(
    var employee: String? = null,
    var roomName: String = "",
    var pos: String = "",
    var newRoomName: String = "",
    var newPos: String = "",
    var printerName: String = ""
)
