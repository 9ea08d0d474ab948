package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A product category of the shop.
 */
data class Categorie(
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("Name")
    var name: String = ""
)
