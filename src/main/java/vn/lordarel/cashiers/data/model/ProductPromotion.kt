package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A promotion by quantity; scalePrices names the products it is added to and taken from
 * ("add_5;eliminated_9").
 */
data class ProductPromotion(
    @SerializedName("Id")
    val id: Int = 0,
    @SerializedName("Type")
    val type: Int = 0,
    @SerializedName("ScalePrices")
    val scalePrices: String? = null,
    @SerializedName("Data")
    val data: List<PromotionDetail>? = null
)

/**
 * A step of a promotion: from minQuantity up to maxQuantity (none: no upper bound).
 */
data class PromotionDetail(
    @SerializedName("MinQuantity")
    val minQuantity: Double? = null,
    @SerializedName("MaxQuantity")
    val maxQuantity: Double? = null
)
