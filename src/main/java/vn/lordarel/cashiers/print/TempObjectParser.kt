/*
 * Trims each line, then converts it to a TempObject, substituting TempObject("ERROR") when
 * conversion returns null.
 */
package vn.lordarel.cashiers.print

import io.reactivex.functions.Function

import vn.lordarel.cashiers.data.model.TempObject

internal object TempObjectParser : Function<String, TempObject> {
    override fun apply(it: String): TempObject{
        return TempObject.convertToTextObject(it.trim()) ?: TempObject("ERROR")
    }
}
