/*
 * Gson-mapped extra charge, flat or percentage, whose total is recomputed from a base amount.
 */
package vn.lordarel.cashiers.data.model

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AdditionalService(
    @SerializedName("Name")
    @Expose
    var name: String = "",
    @SerializedName("Total")
    @Expose
    var total: Double = 0.0,
    @SerializedName("Value")
    @Expose
    var value: Double = 0.0,
    @SerializedName("IsPercent")
    @Expose
    var isPercent: Boolean = false
) {
    override fun toString(): String {
        return GsonBuilder().create().toJson(this)
    }

    fun calculateTotal(totalAfterShipCost: Double) {
        // Percent case: base 200000 and value 10 give 200000/100*10 = 20000; otherwise total is
        // value and the base is ignored.
        total = if (isPercent) {
            (totalAfterShipCost / 100) * value
        } else {
            value
        }
    }
}
