package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A group of partners (type 1: customers), with the discount its members get.
 */
data class PartnerGroup(
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("Name")
    var name: String = "",
    @SerializedName("DiscountRatio")
    var discountRatio: Double? = null
)

data class PartnerGroupMember(
    @SerializedName("GroupId")
    var groupId: Int = 0
) : Serializable
