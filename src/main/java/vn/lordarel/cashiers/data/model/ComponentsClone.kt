package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * One component of a combo as sent to the server, with whole quantities.
 */
data class ComponentsClone(
    @SerializedName("ItemId")
    var itemId: Int = 0,
    @SerializedName("Quantity")
    var quantity: Int = 0,
    @SerializedName("QuantityLargeUnit")
    var quantityLargeUnit: Int = 0
)
