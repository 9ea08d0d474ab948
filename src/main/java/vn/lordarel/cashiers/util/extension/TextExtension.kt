package vn.lordarel.cashiers.util.extension

import java.text.Normalizer

/**
 * The text without Vietnamese accents, for searching and codes: "Hải Phòng" gives "Hai Phong".
 */
fun String.convertUTF8ToLatin(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .replace('đ', 'd')
        .replace('Đ', 'D')

/**
 * Condition on the status of an order for a server filter: 2 gives "Status+eq+2".
 */
fun Int.filterStatus(): String = "Status+eq+$this"

/**
 * Puts the HTML of a print job in a page with no margin, so the WebView renders it from the top
 * left corner at full width.
 */
fun generalInvoiceTemplate(html: String): String =
    "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body style=\"margin:0;\">$html</body></html>"
