package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A line of a stock purchase or of a return: the product, its quantity and unit price.
 */
data class ProductDetail(
    @SerializedName("Product")
    var product: Product = Product(),
    @SerializedName("Quantity")
    var quantity: Double = 0.0,
    @SerializedName("Price")
    var price: Double = 0.0
)
