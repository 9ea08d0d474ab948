/*
 * An RxJava flatMap function that splits text on newline characters and emits each piece,
 * including empty lines, as its own item.
 */
package vn.lordarel.cashiers.print

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object SplitToLines : Function<String, ObservableSource<out String>> {
    override fun apply(it: String): ObservableSource<out String>{
        return Observable.fromIterable(it.split("\n"))
    }
}
