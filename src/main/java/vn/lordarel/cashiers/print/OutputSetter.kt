/*
 * Stores each received string into the shared output reference, overwriting it.
 */
package vn.lordarel.cashiers.print

import kotlin.jvm.internal.Ref

internal class OutputSetter(private val output: Ref.ObjectRef<String?>) :
    (String) -> Unit {
    override fun invoke(it: String) {
        output.element = it
    }
}
