package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A page of stock purchases and the count of all that match.
 */
class OrderStock(
    @SerializedName("results")
    var results: List<OrderStockResult> = arrayListOf(),
    @SerializedName("__count")
    var count: Int = 0
) {
    /** The same count with the rows the list shows (headers and purchases). */
    fun cloneToOrderStockAny(list: MutableList<Any>): OrderStockAny = OrderStockAny(list, count)
}

class OrderStockAny(var result: List<Any> = arrayListOf(), var count: Int = 0)

/** Header row of the purchases of one day. */
data class GroupOrderStock(val date: Date?, val count: Int)
