package vn.lordarel.cashiers.ui.custom.listener

import android.widget.EditText
import vn.lordarel.cashiers.util.extension.convertTextDecimalToDouble

/**
 * Number field of at most maxDigits digits before the decimal point, formatted as NumberTextWatcher
 * does; an edit that would pass the limit is undone. Each change passes the value (0 for an empty
 * field) on.
 */
class TextWatcherDecimal(editText: EditText?, private val maxDigits: Int, onValue: (Double) -> Unit) :
    NumberTextWatcher(editText, { onValue(it.convertTextDecimalToDouble()) }) {

    override fun accept(text: String): Boolean =
        text.substringBefore(".").count { it.isDigit() } <= maxDigits
}
