package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/** Moves the order of a table (room id, position as its type) to another. */
data class ChangeTable(
    @SerializedName("TableTypeOld") val tableTypeOld: String,
    @SerializedName("TableIdOld") val tableIdOld: Int,
    @SerializedName("TableTypeNew") val tableTypeNew: String,
    @SerializedName("TableIdNew") val tableIdNew: Int
)

data class ServeChangeTableEntities(@SerializedName("ChangeTables") val list: List<ChangeTable>)
