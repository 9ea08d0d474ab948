package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * The order of one position of a room, as the server keeps it (one table entity per RowKey).
 */
data class ServerEvents(
    @SerializedName("PartitionKey")
    var partitionKey: String = "",
    @SerializedName("RowKey")
    var rowKey: String = "",
    @SerializedName("Timestamp")
    var timestamp: String = "",
    @SerializedName("ETag")
    var eTag: String = "",
    @SerializedName("RoomId")
    var roomId: Int = 0,
    @SerializedName("Position")
    var position: String = "",
    @SerializedName("Version")
    var version: Int = 0,
    @SerializedName("JsonContent")
    var jsonContentString: String = ""
) {
    /**
     * The parsed jsonContentString; edited in place, then written back with toString().
     */
    @Transient
    var jsonContent: JsonContent = JsonContent.fromJson(jsonContentString)
}
