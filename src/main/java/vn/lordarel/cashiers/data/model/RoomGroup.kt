package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

data class RoomGroup(
    @SerializedName("Id") var id: Int = 0,
    @SerializedName("Name") var name: String? = null
) {
    /** How many rooms of the device's the group holds. */
    @Transient
    var countRoom: Int = 0
}
