package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A customer as the detail screen edits and sends it (Partner's fields, groups as members and ids).
 */
class PartnerOnline(
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("Name")
    var name: String = "",
    @SerializedName("Phone")
    var phone: String = "",
    @SerializedName("Email")
    var email: String = "",
    @SerializedName("Address")
    var address: String = "",
    @SerializedName("Province")
    var province: String? = null,
    @SerializedName("DOB")
    var dateOfBirth: String? = null,
    @SerializedName("PartnerGroupMembers")
    var partnerGroupMembers: List<PartnerGroupMember>? = null,
    @SerializedName("SelectedPartnerGroups")
    var selectedPartnerGroups: List<Int>? = null
)
