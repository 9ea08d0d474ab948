package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A purchase of stock from a supplier.
 */
data class OrderStockResult(
    @SerializedName("Code")
    var code: String = "",
    @SerializedName("CreatedDate")
    var createdDate: String = "",
    @SerializedName("Partner")
    var partner: Partner = Partner(),
    @SerializedName("Description")
    var description: String? = null,
    @SerializedName("Discount")
    var discount: Double = 0.0,
    @SerializedName("Total")
    var total: Double = 0.0,
    @SerializedName("TotalPayment")
    var totalPayment: Double = 0.0
)
