package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * A node of the price-book tree: a price book.
 */
data class TreeView(
    @SerializedName("Id")
    var id: Int = 0,
    @SerializedName("Name")
    var name: String? = null
)
