package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A provisional bill printed for an order: when, and its total then.
 */
data class TemporaryPrint(
    @SerializedName("CreatedDate")
    val createdDate: String? = null,
    @SerializedName("Total")
    val total: Double = 0.0
)
