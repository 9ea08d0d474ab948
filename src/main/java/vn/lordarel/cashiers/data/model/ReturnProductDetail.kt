package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * The lines of a return.
 */
data class ReturnProductDetail(
    @SerializedName("results")
    var results: List<ProductDetail> = listOf()
)
