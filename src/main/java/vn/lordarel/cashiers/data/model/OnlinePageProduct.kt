package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A page of the server's products.
 */
data class OnlinePageProduct(
    @SerializedName("results")
    var results: List<Product> = listOf(),
    @SerializedName("__count")
    var count: Int = 0
)
