package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * Body of the request that creates a voucher on the server.
 */
data class VoucherPost(
    @SerializedName("Voucher")
    val voucher: VoucherPostServer
)
