package vn.lordarel.cashiers.util.extension

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import java.io.ByteArrayOutputStream

/**
 * Code 128 barcode of the text, black on white; null when the text cannot be encoded (e.g. empty).
 */
fun generateBarcode128(text: String): Bitmap? = encodeToBitmap(text, BarcodeFormat.CODE_128, 600, 150)

/**
 * QR code of the text, black on white; null when the text cannot be encoded.
 */
fun generateQR(text: String): Bitmap? = encodeToBitmap(text, BarcodeFormat.QR_CODE, 300, 300)

private fun encodeToBitmap(text: String, format: BarcodeFormat, width: Int, height: Int): Bitmap? {
    val matrix = try {
        MultiFormatWriter().encode(text, format, width, height, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
    } catch (e: WriterException) {
        return null
    } catch (e: IllegalArgumentException) {
        return null
    }
    return matrix.toBitmap()
}

private fun BitMatrix.toBitmap(): Bitmap {
    val pixels = IntArray(width * height) { if (get(it % width, it / width)) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}

/**
 * PNG of the bitmap as a data URI, to put in an <img src>.
 */
fun Bitmap.toStringBase64(): String {
    val stream = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.PNG, 100, stream)
    return "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
}

/**
 * The image held in the text as base64 (a data URI or bare); null when the text is no such image,
 * e.g. a URL.
 */
fun String.generateBitmap(): Bitmap? = try {
    val bytes = Base64.decode(substringAfter("base64,"), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (e: IllegalArgumentException) {
    null
}
