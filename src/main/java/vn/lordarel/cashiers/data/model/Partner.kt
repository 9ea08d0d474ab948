package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A customer or supplier.
 */
data class Partner(
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("Code")
    var code: String = "",
    @SerializedName("Name")
    var name: String = "",
    @SerializedName("Phone")
    var phone: String = "",
    @SerializedName("Address")
    var address: String = "",
    @SerializedName("Point")
    var point: Double = 0.0,
    @SerializedName("PartnerGroupMembers")
    var partnerGroupMembers: List<PartnerGroupMember> = listOf(),
    /** The largest discount of the partner's groups, once counted. */
    @SerializedName("BestDiscount")
    var bestDiscount: Double? = null,
    @SerializedName("Email")
    var email: String = "",
    /** The province's code, e.g. "HA NOI". */
    @SerializedName("Province")
    var province: String? = null,
    /** The birthday as a server date. */
    @SerializedName("DOB")
    var dateOfBirth: String? = null
) : Serializable
