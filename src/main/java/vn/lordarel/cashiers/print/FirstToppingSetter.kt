/*
 * A callback that stores each string it receives into the shared firstTopping reference, replacing
 * any earlier value.
 */
package vn.lordarel.cashiers.print

import kotlin.jvm.internal.Ref

import vn.lordarel.cashiers.data.model.Product

internal class FirstToppingSetter(private val output: Ref.ObjectRef<*>,private val product:  Product,
                                  private val firstTopping: Ref.ObjectRef<String?>) :
    (String) -> Unit {
    override fun invoke(it: String) {
        firstTopping.element = it
    }
}
