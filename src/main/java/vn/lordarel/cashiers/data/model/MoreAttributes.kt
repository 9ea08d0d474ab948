package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * The extras of an order that the server keeps as JSON text (JsonContent.moreAttributes).
 */
data class MoreAttributes(
    @SerializedName("AdditionalServices")
    var additionalServices: List<AdditionalService>? = null,
    @SerializedName("PointDiscount")
    var pointDiscount: Double = 0.0,
    @SerializedName("PointDiscountValue")
    var pointDiscountValue: Double = 0.0,
    @SerializedName("TemporaryPrints")
    var temporaryPrints: List<TemporaryPrint> = listOf()
)
