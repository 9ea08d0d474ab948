package vn.lordarel.cashiers.data.remote

import io.reactivex.Single

/**
 * The card terminal beside the till: charges an amount on the customer's card.
 */
interface CardTerminal {
    /** Whether the customer's card paid the amount. */
    fun charge(amount: Double): Single<Boolean>
}
