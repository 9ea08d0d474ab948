package vn.lordarel.cashiers.print

import kotlin.Unit
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class OutputSetter(private val output: Ref.ObjectRef<String?>) :
    Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        output.element = it
    }
}
