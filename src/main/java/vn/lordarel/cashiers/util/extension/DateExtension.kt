package vn.lordarel.cashiers.util.extension

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates go to and come from the server as ISO-8601 text in UTC, e.g. "2026-12-15T10:30:00.000Z".
 */
private const val SERVER_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
private const val DATE = "dd/MM/yyyy"
private const val DATE_TIME = "dd/MM/yyyy HH:mm"
private const val TIME_DATE = "HH:mm dd/MM/yyyy"

// SimpleDateFormat is not thread-safe, so each call makes its own.
private fun serverFormat() = SimpleDateFormat(SERVER_DATE, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

private fun Date.format(pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(this)

/**
 * Server text of the date.
 */
fun Date.convertToTimeZone(): String = serverFormat().format(this)

@JvmName("convertToTimeZoneOf")
fun convertToTimeZone(date: Date): String = date.convertToTimeZone()

/**
 * Timestamp of a server record: the same server text as convertToTimeZone.
 */
fun Date.convertToStringTimestampFormat(): String = convertToTimeZone()

@JvmName("convertToStringTimestampFormatOf")
fun convertToStringTimestampFormat(date: Date): String = date.convertToStringTimestampFormat()

/**
 * Server text back to a Date; null, empty or unreadable text gives now.
 */
fun String?.convertTimeZoneToDateTime(): Date = this?.let { serverFormat().parse(it, ParsePosition(0)) } ?: Date()

@JvmName("convertTimeZoneToDateTimeOf")
fun convertTimeZoneToDateTime(text: String?): Date = text.convertTimeZoneToDateTime()

/**
 * Server text as local day and time ("15/12/2026 17:30"); null gives "", unreadable text is kept.
 */
fun String?.convertTimeZoneToString(): String =
    this?.let { serverFormat().parse(it, ParsePosition(0))?.format(DATE_TIME) ?: it } ?: ""

/**
 * Server text as local day ("15/12/2026"), the text convertToDate reads; null gives "", unreadable
 * text is kept.
 */
fun String?.convertTimeZoneToDateString(): String =
    this?.let { serverFormat().parse(it, ParsePosition(0))?.format(DATE) ?: it } ?: ""

@JvmName("convertTimeZoneToDateStringOf")
fun convertTimeZoneToDateString(text: String?): String = text.convertTimeZoneToDateString()

/**
 * Day text ("15/12/2026") back to the start of that day; other text gives null.
 */
fun convertToDate(text: String): Date? = SimpleDateFormat(DATE, Locale.US).parse(text, ParsePosition(0))

/**
 * Local day and time, "15/12/2026 17:30".
 */
fun Date.convertToStringDateTime(): String = format(DATE_TIME)

/**
 * Local day, "15/12/2026".
 */
fun Date.convertToStringDateFormat(): String = format(DATE)

/**
 * Local day, "15/12/2026", as in the date range buttons.
 */
fun Date.convertToDateString(): String = format(DATE)

/**
 * Local time then day, "17:30 15/12/2026".
 */
fun convertToStringTimeDate(date: Date): String = date.format(TIME_DATE)

/**
 * Description of a product sold by time: start and end, then the time used as given,
 * "17:30 15/12/2026 - 17:30 15/12/2026 (0 phút)".
 */
fun convertToStringWhenChooseProductIsTime(from: Date, to: Date, duration: String): String =
    "${from.format(TIME_DATE)} - ${to.format(TIME_DATE)} ($duration)"
