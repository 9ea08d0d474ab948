package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * An extra (topping) of the shop: a product sold under the extra's name, in a group of extras.
 */
data class Extra(
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("Name")
    var name: String? = null,
    @SerializedName("ProductId")
    var productId: Int = 0,
    @SerializedName("ProductName")
    var productName: String? = null,
    @SerializedName("ExtraGroup")
    var extraGroup: String? = null
)
