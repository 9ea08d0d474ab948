package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A print template as the server keeps it for a branch; type 12 is the label template.
 */
class TempPrint(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("RetailerId") val retailerId: Int = 0,
    @SerializedName("BranchId") val branchId: Int = 0,
    @SerializedName("Type") val type: Int = 0,
    @SerializedName("Content") val content: String? = null,
    @SerializedName("Status") val status: Int = 0,
    @SerializedName("Name") val name: String? = null
)
