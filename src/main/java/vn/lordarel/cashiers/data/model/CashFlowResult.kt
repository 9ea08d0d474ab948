/*
 * Holds one cash receipt or payment as read from the server's JSON, with its partner's details
 * nested under the "Partner" key. Each field has a default, so a missing key keeps zero, an empty
 * text or an empty partner.
 */
package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A receipt (accountingTransactionType 1) or payment (2) of cash.
 */
data class CashFlowResult(
    @SerializedName("AccountingTransactionType")
    var accountingTransactionType: Int = 0,
    @SerializedName("PartnerId")
    var partnerId: Int = 0,
    @SerializedName("Partner")
    var cashFlowPartner: CashFlowPartner = CashFlowPartner(),
    @SerializedName("Code")
    var code: String = "",
    @SerializedName("TransDate")
    var transDate: String = "",
    @SerializedName("Description")
    var description: String = "",
    @SerializedName("Amount")
    var amount: Double = 0.0
)

/**
 * The partner's name, phone and address; each defaults to an empty text when its key is missing.
 */
data class CashFlowPartner(
    @SerializedName("Name")
    var name: String = "",
    @SerializedName("Phone")
    var phone: String = "",
    @SerializedName("Address")
    var address: String = ""
)
