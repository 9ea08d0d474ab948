package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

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
    var totalPayment: Double = 0.0,
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("PartnerId")
    var partnerId: Int = 0,
    /** 1 processing, 2 (or 0) completed, 3 removed. */
    @SerializedName("Status")
    var status: Int = 0,
    /** The day the goods came in, server text. */
    @SerializedName("DocumentDate")
    var documentDate: String? = null,
    @SerializedName("DocumentDateDisplay")
    var documentDateDisplay: String? = null
) : Serializable
