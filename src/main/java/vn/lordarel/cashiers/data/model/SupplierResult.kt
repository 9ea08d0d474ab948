package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A supplier as the supplier lists show it.
 */
class SupplierResult(
    @SerializedName("Id")
    val ID: Int = 0,
    @SerializedName("Name")
    val Name: String = ""
)
