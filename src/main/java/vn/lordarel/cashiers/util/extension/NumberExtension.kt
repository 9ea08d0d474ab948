package vn.lordarel.cashiers.util.extension

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Numbers are shown with "," between thousands and "." before decimals, whatever the device
 * language, so convertTextDecimalToDouble can read them back.
 */
private fun decimalFormat(pattern: String): DecimalFormat =
    DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).apply { roundingMode = RoundingMode.HALF_UP }

/**
 * Amount or rate for display: 1234567.891 gives "1,234,567.89", 10.0 gives "10".
 */
fun Number.numberFormat(): String = decimalFormat("#,##0.##").format(this)

@JvmName("numberFormatOf")
fun numberFormat(value: Number): String = value.numberFormat()

/**
 * Quantity for display or for a quantity field: no thousands separator, up to 3 decimals
 * (1.5 gives "1.5", 2.0 gives "2").
 */
fun Double.formatQuantity(): String = decimalFormat("0.###").format(this)

@JvmName("formatQuantityOf")
fun formatQuantity(value: Double): String = value.formatQuantity()

/**
 * Price (or count) written on lists and slips; the same text as numberFormat.
 */
fun Double.formatPriceTimeDescription(): String = numberFormat()

@JvmName("formatPriceTimeDescriptionOf")
fun formatPriceTimeDescription(value: Double): String = value.formatPriceTimeDescription()

/**
 * Rounds to hundredths, halves going up: 12.345 gives 12.35.
 */
fun Double.roundUpPercent(): Double = BigDecimal.valueOf(this).setScale(2, RoundingMode.HALF_UP).toDouble()

/**
 * Drops the fraction: 15.8 points give 15.
 */
fun roundDownUnitK(value: Double): Double = floor(value)

/**
 * Number typed or shown with numberFormat ("1,234.5") as a Double; text that is no number gives 0.
 */
fun String.convertTextDecimalToDouble(): Double = replace(",", "").toDoubleOrNull() ?: 0.0

/**
 * Whole part of the number in a text field; empty or non-numeric text gives 0.
 */
fun CharSequence?.convertToInt(): Int = toString().convertTextDecimalToDouble().toInt()

fun convertTextNumberToInt(text: String): Int = text.convertToInt()

private val VN_DIGITS = arrayOf("không", "một", "hai", "ba", "bốn", "năm", "sáu", "bảy", "tám", "chín")

/**
 * Amount rounded to a whole number and read in Vietnamese, first letter capitalised, with
 * " đồng" after it when withUnit: 1205000.0 gives "Một triệu hai trăm linh năm nghìn đồng".
 */
fun convertToVnWords(amount: Double, withUnit: Boolean): String {
    val number = amount.roundToLong()
    val words = when {
        number == 0L -> VN_DIGITS[0]
        number < 0 -> "âm " + readVnNumber(-number)
        else -> readVnNumber(number)
    }
    val text = words.replaceFirstChar { it.uppercase() }
    return if (withUnit) "$text đồng" else text
}

/**
 * Reads a positive number: billions ("tỷ") first, read the same way, then millions, thousands and
 * units. Groups of zeros are skipped; a group after another is read in full ("không trăm linh năm").
 */
private fun readVnNumber(number: Long, full: Boolean = false): String {
    val words = mutableListOf<String>()
    val billions = number / 1_000_000_000
    if (billions > 0) words += readVnNumber(billions, full) + " tỷ"
    val rest = number % 1_000_000_000
    val groups = listOf((rest / 1_000_000).toInt() to " triệu", (rest / 1000 % 1000).toInt() to " nghìn", (rest % 1000).toInt() to "")
    for ((group, scale) in groups) {
        if (group > 0) words += readVnGroup(group, full || words.isNotEmpty()) + scale
    }
    return words.joinToString(" ")
}

private fun readVnGroup(group: Int, full: Boolean): String {
    val hundreds = group / 100
    val tens = group / 10 % 10
    val units = group % 10
    val words = mutableListOf<String>()
    if (full || hundreds > 0) words += VN_DIGITS[hundreds] + " trăm"
    when {
        tens > 1 -> words += VN_DIGITS[tens] + " mươi"
        tens == 1 -> words += "mười"
        units > 0 && (full || hundreds > 0) -> words += "linh"
    }
    when {
        units == 1 && tens > 1 -> words += "mốt"
        units == 5 && tens > 0 -> words += "lăm"
        units > 0 -> words += VN_DIGITS[units]
    }
    return words.joinToString(" ")
}
