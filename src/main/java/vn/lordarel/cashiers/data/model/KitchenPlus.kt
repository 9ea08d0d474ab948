package vn.lordarel.cashiers.data.model

import java.util.Date

/**
 * Where a kitchen line comes from (room, position, index in the order), when it was first seen,
 * and the quantity its list shows.
 */
data class KitchenPlus(
    val roomId: Int,
    val pos: String,
    val roomName: String?,
    val date: Date,
    val productIndex: Int
) {
    var quantity: Double = 0.0
}
