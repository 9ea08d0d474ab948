package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A product category; a search stands as one with the searched text.
 */
data class Categorie(
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("Name")
    var name: String = "",
    @SerializedName("ParentId")
    var parentId: Int = 0,
    @Transient
    var isSearch: Boolean = false,
    @Transient
    var keySearch: String = ""
)
