package vn.lordarel.cashiers.ui.custom.listener

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Puts "," between the thousands of the number typed in the field, as numberFormat shows numbers
 * ("1234567.5" becomes "1,234,567.5"), keeps the cursor beside the same digit, and passes the
 * field's text on. The field may be null (a lookup that found nothing): the text is still
 * formatted.
 */
open class NumberTextWatcher(private val editText: EditText?, private val onText: (String) -> Unit) : TextWatcher {
    private var textBefore = ""
    private var isFormatting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        if (!isFormatting) textBefore = s.toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        if (isFormatting || s == null) return
        val text = s.toString()
        val formatted = if (accept(text)) formatNumber(text) else textBefore
        if (formatted != text) {
            // Characters other than "," right of the cursor stay right of it.
            val cursor = (editText?.selectionEnd ?: text.length).coerceIn(0, text.length)
            val kept = text.substring(cursor).count { it != ',' }
            var position = formatted.length
            var passed = 0
            while (position > 0 && passed < kept) {
                position--
                if (formatted[position] != ',') passed++
            }
            isFormatting = true
            s.replace(0, s.length, formatted)
            isFormatting = false
            editText?.setSelection(position.coerceAtMost(s.length))
        }
        onText(s.toString())
    }

    /**
     * Whether the typed text may stay; when not, the text before the edit comes back.
     */
    protected open fun accept(text: String): Boolean = true

    private fun formatNumber(text: String): String {
        val raw = text.replace(",", "")
        if (!raw.matches(Regex("-?\\d*\\.?\\d*"))) return text
        val sign = if (raw.startsWith("-")) "-" else ""
        val number = raw.removePrefix("-")
        val whole = number.substringBefore(".").trimStart('0').ifEmpty { if (number.isEmpty()) "" else "0" }
        val grouped = whole.reversed().chunked(3).joinToString(",").reversed()
        val fraction = if (number.contains(".")) "." + number.substringAfter(".") else ""
        return sign + grouped + fraction
    }
}
