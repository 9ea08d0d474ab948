package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A new voucher as the add form holds it; an empty expiryDate (server date text) means no expiry.
 */
data class VoucherPostServer(
    @SerializedName("Code")
    var code: String = "",
    @SerializedName("Value")
    var value: Double = 0.0,
    @SerializedName("IsPercent")
    var isPercent: Boolean = false,
    @SerializedName("ExpiryDate")
    var expiryDate: String = ""
)
