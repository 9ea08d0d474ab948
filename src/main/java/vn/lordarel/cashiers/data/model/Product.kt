package vn.lordarel.cashiers.data.model

import android.content.res.Resources
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import kotlin.math.roundToLong
import vn.lordarel.cashiers.util.extension.formatQuantity
import vn.lordarel.cashiers.util.extension.numberFormat

/**
 * A product of the shop, and a line of an order when it is in JsonContent.orderDetails.
 */
data class Product(
    @SerializedName("Id")
    var id: Int? = null,
    @SerializedName("Code")
    var code: String = "",
    @SerializedName("Name")
    var name: String = "",
    @SerializedName("CategoryId")
    var categoryId: Int = 0,
    @SerializedName("Unit")
    var unit: String = "",
    @SerializedName("LargeUnit")
    @get:JvmName("largeUnitName")
    var largeUnit: String = "",
    @SerializedName("IsLargeUnit")
    var isLargeUnit: Boolean = false,
    @SerializedName("UnitPrice")
    var unitPrice: Double = 0.0,
    @SerializedName("PriceLargeUnit")
    var priceLargeUnit: Double = 0.0,
    @SerializedName("Price")
    var price: Double = 0.0,
    @SerializedName("Quantity")
    var quantity: Double = 0.0,
    @SerializedName("Processed")
    var processed: Double = 0.0,
    @SerializedName("Description")
    var description: String? = null,
    @SerializedName("OrderQuickNotes")
    var orderQuickNotes: String = "",
    @SerializedName("KitDone")
    var kitDone: Double? = null,
    @SerializedName("KitDev")
    var kitDev: Double? = null,
    @SerializedName("IsTimer")
    var isTimer: Boolean = false,
    /** The kitchen printer of the line when the ticket names none. */
    @SerializedName("Printer")
    var printer: String = "",
    @SerializedName("DiscountRatio")
    var discountRatio: Double = 0.0,
    @SerializedName("Topping")
    var topping: String? = null,
    @SerializedName("TotalTopping")
    var totalTopping: Double = 0.0,
    /** The printer key of the line's kitchen slips. */
    @SerializedName("PriceConfig")
    var priceConfig: String? = null,
    @SerializedName("Category")
    var category: String = "",
    /** How many labels of the line are printed. */
    @SerializedName("LabelPrinted")
    var labelPrinted: Double = 0.0
) : Serializable {
    /**
     * Screen-only data of the line (the kitchen's KitchenPlus); never sent or stored.
     */
    @Transient
    var any: Any? = null

    /** The purchase price, set by a stock import line. */
    @SerializedName("Cost")
    var cost: Double = 0.0

    val safeId: Int
        get() = id ?: 0

    fun getLargeUnit(): String = largeUnit

    fun currentUnitString(): String = if (isLargeUnit) largeUnit else unit

    /**
     * The line price follows the unit it is sold in.
     */
    fun updatePriceWhenChangeSize() {
        price = if (isLargeUnit) priceLargeUnit else unitPrice
    }

    /**
     * The list price of the unit sold, with the toppings, before any discount.
     */
    val basePriceCustomAndTopping: Double
        get() = (if (isLargeUnit) priceLargeUnit else unitPrice) + totalTopping

    val priceDisplay: String
        get() = price.numberFormat()

    val quantityDisplayPrint: String
        get() = quantity.formatQuantity()

    /**
     * The line total, price × quantity, in whole dong when the currency is VND.
     */
    fun sumPriceDisplay(res: Resources, isVnd: Boolean, json: JsonContent): String {
        val sum = price * quantity
        return if (isVnd) sum.roundToLong().numberFormat() else sum.numberFormat()
    }
}
