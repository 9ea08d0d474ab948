package vn.lordarel.cashiers.data.model

import com.google.gson.Gson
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
    var temporaryPrints: List<TemporaryPrint> = listOf(),
    @SerializedName("Vouchers")
    var vouchers: List<Voucher> = listOf(),
    @SerializedName("PaymentMethods")
    var paymentMethods: List<PaymentMethod>? = null
) {
    companion object {
        fun convertFromString(text: String?): MoreAttributes = Gson().fromJson(text, MoreAttributes::class.java) ?: MoreAttributes()
    }
}

/** One way an invoice is paid: the account (0 cash) and the amount. */
data class PaymentMethod(
    @SerializedName("AccountId")
    var accountId: Int = 0,
    @SerializedName("Value")
    var value: Double = 0.0
)
