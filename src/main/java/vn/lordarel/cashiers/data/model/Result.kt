/*
 * Holds a paid invoice as the server sends it, with its lines as Product objects and its extra
 * attributes as raw text. The attributes are parsed into a MoreAttributes on first read and then
 * cached, and the display properties format the amounts for the screen.
 */
package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName
import vn.lordarel.cashiers.util.extension.numberFormat

/**
 * An invoice: an order paid, as the server keeps it, with its lines.
 */
data class Result(
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("Code")
    var code: String = "",
    @SerializedName("CreatedDate")
    var createdDate: String? = null,
    @SerializedName("RoomName")
    var roomName: String = "",
    @SerializedName("SubTotal")
    var subTotal: Double = 0.0,
    @SerializedName("ShippingCost")
    var shippingCost: Double = 0.0,
    @SerializedName("Discount")
    var discount: Double = 0.0,
    @SerializedName("VAT")
    var vat: Double = 0.0,
    @SerializedName("Total")
    var total: Double = 0.0,
    @SerializedName("TotalPayment")
    var totalPayment: Double = 0.0,
    @SerializedName("MoreAttributes")
    var moreAttributes: String? = null,
    @SerializedName("OrderDetails")
    var orderDetails: List<Product> = listOf()
) {
    @Transient
    private var moreAttributesObject: MoreAttributes? = null

    val moreAttributesLocal: MoreAttributes
        get() = moreAttributesObject ?: convertMoreAttributesToObject()

    /**
     * Re-parses the current text and replaces the cache; moreAttributesLocal alone keeps returning
     * the old object after moreAttributes changes.
     */
    fun convertMoreAttributesToObject(): MoreAttributes =
        MoreAttributes.convertFromString(moreAttributes).also { moreAttributesObject = it }

    val discountDisplay: String
        get() = discount.numberFormat()

    val totalDisplay: String
        get() = total.numberFormat()

    val totalPaymentDisplay: String
        get() = totalPayment.numberFormat()
}
