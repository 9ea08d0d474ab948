/*
 * A branch of the shop, with its id and name, read from server JSON.
 */
package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

data class Branch(
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("Name")
    var name: String = ""
)
