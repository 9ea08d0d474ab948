package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * The day (as Date.convertToStringDateFormat) and the number of kitchen tickets printed on it.
 */
data class PrintCookCache(
    @SerializedName("Date")
    var date: String = "",
    @SerializedName("Count")
    var count: Int = 0
)
