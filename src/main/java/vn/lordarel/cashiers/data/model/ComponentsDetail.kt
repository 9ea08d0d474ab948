/*
 * Gson-mapped component line of an item, converted to and from Product, which holds one quantity
 * plus an isLargeUnit flag instead of separate small and large unit quantities.
 */
package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import kotlin.math.roundToInt

data class ComponentsDetail(
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("ItemId")
    var itemId: Int = 0,
    @SerializedName("Item")
    var product: Product = Product(),
    @SerializedName("ProductId")
    var productId: Int = 0,
    @SerializedName("Quantity")
    var quantity: Double = 0.0,
    @SerializedName("QuantityLargeUnit")
    var quantityLargeUnit: Double = 0.0,
    @SerializedName("RetailerId")
    var retailerId: Int = 0
) : Serializable {

    fun convertToProduct(): Product {
        // The small unit quantity wins when positive: quantity 0 with large unit quantity 3 yields
        // a product of quantity 3 flagged as large unit.
        return product.copy(
            quantity = if (quantity > 0.0) this.quantity else this.quantityLargeUnit,
            isLargeUnit = quantityLargeUnit > 0.0
        )
    }

    fun cloneComponents(): ComponentsClone {
        // Quantities are rounded to whole numbers, so 2.5 becomes 3.
        return ComponentsClone(itemId, quantity.roundToInt(), quantityLargeUnit.roundToInt())
    }

    companion object {
        fun convertFromProduct(product: Product): ComponentsDetail {
            // Puts the product quantity in exactly one of the two fields and zeroes the other, the
            // reverse of convertToProduct.
            return ComponentsDetail(
                itemId = product.safeId,
                product = product,
                productId = product.safeId,
                quantity = if (product.isLargeUnit) 0.0 else product.quantity,
                quantityLargeUnit = if (product.isLargeUnit) product.quantity else 0.0
            )
        }
    }
}
