package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * One setting of the shop sent to the server: its key (such as "VAT") and its new value.
 */
data class SendInformationQRCode(
    @SerializedName("Key")
    val key: String,
    @SerializedName("Value")
    val value: Any
)
