package vn.lordarel.cashiers.stub

import io.reactivex.Single
import javax.inject.Inject
import vn.lordarel.cashiers.data.remote.CardTerminal

/**
 * Stand-in for the card terminal, a device that cannot be had here: it answers "not paid", unless
 * a test's own call sets paid.
 */
class CardTerminalStandIn @Inject constructor() : CardTerminal {
    override fun charge(amount: Double): Single<Boolean> = Single.fromCallable { paid }

    companion object {
        @Volatile
        var paid = false
    }
}
