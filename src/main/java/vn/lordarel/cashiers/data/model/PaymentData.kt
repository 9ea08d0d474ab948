package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * An order sent to be paid. With isPayCash the change stays on the customer's account; the server
 * pays an order of the same duplicate once.
 */
data class PaymentData(
    @SerializedName("JsonContent")
    val jsonContent: JsonContent,
    @SerializedName("IsPayCash")
    val isPayCash: Boolean,
    @SerializedName("IsOffline")
    val isOffline: Boolean,
    @SerializedName("Duplicate")
    val duplicate: String,
    @SerializedName("QrCodeEnable")
    val qrCodeEnable: Boolean?,
    @SerializedName("AccountName")
    val accountName: String?,
    @SerializedName("AccountId")
    val accountId: Int?
) {
    companion object {
        val newDuplicate: String
            get() = UUID.randomUUID().toString()
    }
}
