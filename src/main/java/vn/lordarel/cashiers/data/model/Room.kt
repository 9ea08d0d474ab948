package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

data class Room(
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("Name")
    var name: String? = null,
    @SerializedName("RoomGroupId")
    var roomGroupId: Int = 0,
    /** The product that charges the room's time, if any. */
    @SerializedName("ProductId")
    var productId: Int? = null
)
