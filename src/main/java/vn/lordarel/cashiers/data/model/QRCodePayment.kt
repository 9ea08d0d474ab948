package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A payment a customer made by scanning the shop's QR code, for the order of that code.
 */
data class QRCodePayment(
    @SerializedName("Code")
    var code: String = "",
    @SerializedName("Amount")
    var amount: Double = 0.0
)
