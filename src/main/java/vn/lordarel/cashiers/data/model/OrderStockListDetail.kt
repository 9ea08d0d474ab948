package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * The lines of a stock purchase.
 */
data class OrderStockListDetail(
    @SerializedName("results")
    var results: List<ProductDetail> = listOf()
)

/** A line of a stock purchase. */
typealias OrderStockListDetailResult = ProductDetail
