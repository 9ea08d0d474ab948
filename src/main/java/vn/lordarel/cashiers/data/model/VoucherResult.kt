package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A voucher: a fixed amount, or a percentage with isPercent.
 */
data class VoucherResult(
    @SerializedName("Code")
    var code: String = "",
    @SerializedName("CreatedDate")
    var createdDate: String = "",
    @SerializedName("CreatedDateDisplay")
    var createdDateDisplay: String = "",
    @SerializedName("ExpiryDate")
    var expiryDate: String = "",
    @SerializedName("ExpiryDateDisplay")
    var expiryDateDisplay: String = "",
    @SerializedName("IsPercent")
    var isPercent: Boolean = false,
    @SerializedName("Value")
    var value: Double = 0.0
) : Serializable {
    /** A voucher on a bill is known by its code. */
    val id: String
        get() = code
}

/** A voucher applied on a bill (MoreAttributes.vouchers). */
typealias Voucher = VoucherResult
