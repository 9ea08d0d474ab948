package vn.lordarel.cashiers.data.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The order held on a table (position) of a room; stored and sent as JSON text.
 */
data class JsonContent(
    @SerializedName("OrderDetails")
    var orderDetails: List<Product> = listOf(),
    @SerializedName("ActiveDate")
    var activeDate: String? = null,
    @SerializedName("RoomName")
    var roomName: String = "",
    @SerializedName("Pos")
    var pos: String = ""
) : Serializable {
    override fun toString(): String = Gson().toJson(this)

    companion object {
        fun fromJson(json: String?): JsonContent =
            json?.takeIf { it.isNotBlank() }?.let { Gson().fromJson(it, JsonContent::class.java) } ?: JsonContent()
    }
}
