package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A return of goods by a customer.
 */
data class ResultReturnProduct(
    @SerializedName("Partner")
    var partner: Partner? = null,
    @SerializedName("ReturnDate")
    var returnDate: String = "",
    @SerializedName("Description")
    var description: String? = null,
    @SerializedName("Discount")
    var discount: Double = 0.0,
    @SerializedName("Total")
    var total: Double = 0.0,
    @SerializedName("TotalPayment")
    var totalPayment: Double = 0.0
)
