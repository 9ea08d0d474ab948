package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * One print job: the document (HTML, or label commands), its kind (10 bill, 11 provisional bill,
 * 12 kitchen ticket, 13 label) and the printer it goes to.
 */
data class QueueDataPrint(
    @SerializedName("Html")
    var html: String = "",
    @SerializedName("TypePrint")
    var typePrint: Int = 0,
    @SerializedName("Printer")
    var printer: Printer? = null
)
