package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A quantity taken back from what the kitchen already had for a table, with its reason.
 */
data class RoomHistory(
    @SerializedName("RoomId")
    val room_id: Int,
    @SerializedName("Pos")
    val pos: String,
    @SerializedName("Quantity")
    val quantity: Double,
    @SerializedName("Total")
    val total: Double,
    @SerializedName("Price")
    val price: Double,
    @SerializedName("ProductId")
    val product_id: Int,
    @SerializedName("Note")
    val note: String
)

data class RoomHistoryPush(
    @SerializedName("RoomHistories")
    val roomHistories: List<RoomHistory>
)
