package vn.lordarel.cashiers.data.model

import android.content.res.Resources
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import kotlin.math.roundToLong

/**
 * The order held on a table (position) of a room; stored and sent as JSON text.
 */
data class JsonContent(
    @SerializedName("OrderDetails")
    var orderDetails: List<Product> = listOf(),
    @SerializedName("ActiveDate")
    var activeDate: String? = null,
    @SerializedName("RoomName")
    var roomName: String = "",
    @SerializedName("Pos")
    var pos: String = "",
    @SerializedName("PartnerId")
    var partnerId: Int? = null,
    @SerializedName("PriceBookId")
    var priceBookId: String? = null,
    @SerializedName("ShippingCost")
    var shippingCost: Double? = null
) : Serializable {
    override fun toString(): String = Gson().toJson(this)

    companion object {
        fun fromJson(json: String?): JsonContent =
            json?.takeIf { it.isNotBlank() }?.let { Gson().fromJson(it, JsonContent::class.java) } ?: JsonContent()
    }

    @SerializedName("Partner")
    var partner: Partner? = null

    /**
     * How VAT is counted: 0 at vatRates % of the order, 2 already held in the prices.
     */
    @SerializedName("VATMethod")
    var VATMethod: Int = 0

    @SerializedName("VATRates")
    var vatRates: String = ""

    @SerializedName("VAT")
    var vat: Double = 0.0

    @SerializedName("AccountId")
    var accountId: Int = 0

    @SerializedName("Total")
    var total: Double = 0.0

    @SerializedName("Discount")
    var discount: Double = 0.0

    @SerializedName("DiscountRatio")
    var discountRatio: Double = 0.0

    @SerializedName("DiscountValue")
    var discountValue: Double = 0.0

    /**
     * The discount as typed: a number, or a text such as "10%".
     */
    @SerializedName("DiscountToView")
    var discountToView: Any? = null

    @SerializedName("PurchaseDate")
    var purchaseDate: String? = null

    @SerializedName("ExcessCash")
    var excessCash: Double = 0.0

    @SerializedName("AmountReceived")
    var amountReceived: Double = 0.0

    @SerializedName("Description")
    var description: String = ""

    @SerializedName("CardNumber")
    var cardNumber: String? = null

    /**
     * MoreAttributes as JSON text, as the server keeps it.
     */
    @SerializedName("MoreAttributes")
    var moreAttributes: String? = null

    @Transient
    private var moreAttributesObject: MoreAttributes? = null

    val safeShippingCost: Double
        get() = shippingCost ?: 0.0

    /**
     * moreAttributes as an object, read once; changes to it stay here.
     */
    val moreAttributesLocal: MoreAttributes
        get() = moreAttributesObject ?: convertMoreAttributesToObject()

    /** The surcharges' sum, as sumAdditionalServices last counted it. */
    @Transient
    var totalAdditionalServices: Double = 0.0

    /**
     * Reads moreAttributes again into moreAttributesLocal.
     */
    fun convertMoreAttributesToObject(): MoreAttributes =
        (Gson().fromJson(moreAttributes, MoreAttributes::class.java) ?: MoreAttributes()).also { moreAttributesObject = it }

    /**
     * The lines' total, price × quantity, before tax: without the VAT when the prices hold it.
     */
    fun totalOrderDetail(isVatIncluded: Boolean): Double =
        orderDetails.sumOf { it.price * it.quantity } - if (isVatIncluded) vat else 0.0

    /**
     * An order made on the device, such as the label screen's sample: its sums, its lines, and
     * content, the room and table it is for.
     */
    constructor(
        accountId: Int, vatMethod: Int, total: Double, discount: Double, discountRatio: Double,
        discountValue: Double, vat: Double, orderDetails: List<Product>, shippingCost: Int,
        cardNumber: String? = null, content: String
    ) : this(orderDetails, roomName = content) {
        this.accountId = accountId
        VATMethod = vatMethod
        this.total = total
        this.discount = discount
        this.discountRatio = discountRatio
        this.discountValue = discountValue
        this.vat = vat
        this.shippingCost = shippingCost.toDouble()
        this.cardNumber = cardNumber
    }

    @SerializedName("RoomId")
    var roomId: Int? = null

    /** The provisional bill has been printed. */
    @SerializedName("Printed")
    var printed: Boolean = false

    /** The lines sent to the kitchen with this change, for the device that prints them. */
    @SerializedName("ReceivedPrintCook")
    var receivedPrintCook: List<Product> = listOf()

    @SerializedName("IsPrintCookHidden")
    var isPrintCookHidden: Boolean = false

    val safeRoomId: Int
        get() = roomId ?: 0

    val safePriceBookId: Int
        get() = priceBookId?.toIntOrNull() ?: 0

    /** The lines whose quantity the kitchen has not had yet. */
    val tmpOrderDetails: List<Product>
        get() = orderDetails.filter { it.quantity != it.processed }

    /**
     * Writes moreAttributesLocal back into moreAttributes.
     */
    fun convertMoreAttributesLocalToString(): JsonContent = apply { moreAttributes = Gson().toJson(moreAttributesLocal) }

    val safePartnerId: Int
        get() = partnerId ?: 0

    /** What counts as paid: the total when the change is given back, else all that was received. */
    @SerializedName("TotalPayment")
    var totalPayment: Double = 0.0

    /** The lines less the order's discount ratio: what surcharges and vouchers in % are counted on. */
    fun realPrice(res: Resources?): Double = totalOrderDetail(false) * (1 - discountRatio / 100)

    /** Counts each surcharge again on amount. */
    fun calculateAdditionalServices(amount: Double) {
        moreAttributesLocal.additionalServices?.forEach { it.calculateTotal(amount) }
    }

    fun sumAdditionalServices() {
        totalAdditionalServices = moreAttributesLocal.additionalServices?.sumOf { it.total } ?: 0.0
    }

    /** The discount: the order's ratio on its lines, and its vouchers (those in % on amount). */
    fun sumVoucher(amount: Double) {
        discount = totalOrderDetail(false) - realPrice(null) +
            moreAttributesLocal.vouchers.sumOf { if (it.isPercent) (amount / 100 * it.value).roundToLong().toDouble() else it.value }
    }

    /** Before paying: the total as round gives it, the change, and what counts as paid. */
    fun calculateBeforePay(giveChange: Boolean, round: (Double) -> Double) {
        total = round(total)
        excessCash = amountReceived - total
        totalPayment = if (giveChange) minOf(total, amountReceived) else amountReceived
    }
}
