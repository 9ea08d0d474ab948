package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A payment account of the shop (bank, card...); an order names it by JsonContent.accountId.
 */
data class Account(
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("Name")
    var name: String = ""
)
