package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * The price of a product in a price book.
 */
data class PriceList(
    @SerializedName("PriceBookId")
    var priceBookId: Int = 0,
    @SerializedName("ProductId")
    var productId: Long = 0,
    @SerializedName("Price")
    var price: Double = 0.0,
    @SerializedName("PriceLargeUnit")
    var priceLargeUnit: Double = 0.0
)

/**
 * The server's prices of a price book for the asked products.
 */
data class ManyProductPrice(
    @SerializedName("PriceList")
    var priceList: List<PriceList> = listOf()
)

/**
 * Asks the prices of a price book for the order's partner.
 */
data class SendDataChangePartner(
    @SerializedName("PartnerId")
    var partnerId: Int = 0
)
