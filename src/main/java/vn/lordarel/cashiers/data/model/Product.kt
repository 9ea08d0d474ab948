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
    var id: Long? = null,
    @SerializedName("Code")
    var code: String = "",
    @SerializedName("Name")
    var name: String = "",
    @SerializedName("CategoryId")
    var categoryId: Int = 0,
    @SerializedName("Unit")
    var unit: String = "",
    @SerializedName("LargeUnit")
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
    @SerializedName("Category")
    var category: String = "",
    /** How many labels of the line are printed. */
    @SerializedName("LabelPrinted")
    var labelPrinted: Double = 0.0,
    @SerializedName("Checkin")
    var checkin: String? = null,
    @SerializedName("Checkout")
    var checkout: String? = null,
    @SerializedName("ListCustomOfProductModel")
    var listCustomOfProductModel: List<Any> = listOf(),
    @SerializedName("IsRemove")
    var isRemove: Boolean = false,
    /** The kitchen printer the line's ticket goes to. */
    @SerializedName("PriceConfig")
    var priceConfig: String? = null,
    /** The other printers that get a copy of the line's ticket. */
    @SerializedName("PriceConfig2")
    var priceConfig_2: PriceConfig = PriceConfig(),
    @SerializedName("ExtraGroup")
    var extraGroup: String = "",
    @SerializedName("GroupId")
    var groupId: String = "",
    @SerializedName("CompositionType")
    var compositionType: Int = 0,
    /** The combo the line belongs to (0: none); the combo's own line has it as idChange. */
    @SerializedName("IdSetCombo")
    var idSetCombo: Int = 0,
    @SerializedName("IdChange")
    var idChange: Int = 0,
    /** The product a topping line is added to. */
    @SerializedName("IdTo")
    var idTo: Long? = null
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
        get() = id?.toInt() ?: 0

    /** Chosen in the product search; screen-only. */
    @Transient
    var choose: Boolean = false

    /** What a kitchen ticket takes from the line: its order, number, toppings and combo parts. */
    @Transient
    var posTime: Long = 0

    @Transient
    var indexPrint: Int = 0

    @Transient
    var listProductToppings: List<Product> = listOf()

    @Transient
    var listProductComboTemps: List<Product> = listOf()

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

    /**
     * The line price from a list price: less the line's discount, plus the toppings.
     */
    fun getPriceCustomAndTopping(price: Double = if (isLargeUnit) priceLargeUnit else unitPrice): Double =
        price * (1 - discountRatio / 100) + totalTopping

    /**
     * A new line of the product: in its unit at its list price, nothing sent to the kitchen.
     */
    fun newOrderLine(): Product = copy(isLargeUnit = false, price = unitPrice, processed = 0.0, discountRatio = 0.0, totalTopping = 0.0, description = null)

    /** A note typed in as a line, with no product behind it. */
    fun isNoteFastProduct(): Boolean = safeId == 0

    fun isTimerType(): Boolean = isTimer

    /** Whether the other line is a topping added to this one. */
    fun isExtraFrom(other: Product): Boolean = other.idTo != null && other.idTo == id

    fun isComboAndToppingRemove(): Boolean = isRemove && (idSetCombo > 0 || idTo != null)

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

/**
 * The printers other than the line's own that get its kitchen ticket.
 */
data class PriceConfig(
    @SerializedName("SecondPrinter")
    val secondPrinter: String? = null,
    @SerializedName("Printer3")
    val printer3: String? = null,
    @SerializedName("Printer4")
    val printer4: String? = null,
    @SerializedName("Printer5")
    val printer5: String? = null
) : Serializable
