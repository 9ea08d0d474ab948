package vn.lordarel.cashiers.util.extension

import android.content.Context
import com.google.gson.JsonParser
import java.io.IOException
import retrofit2.HttpException
import vn.lordarel.cashiers.R

/**
 * Text to show for a failed request: the server's own message when its error reply has one
 * ({"ResponseStatus":{"Message":...}}), a connection message when the server was not reached, else
 * the error's message.
 */
fun Throwable.getMessageError(context: Context): String = when (this) {
    is HttpException -> serverMessage() ?: context.getString(R.string.loi_xu_ly_yeu_cau) + " (${code()})"
    is IOException -> context.getString(R.string.loi_ket_noi_may_chu)
    else -> message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.loi_xu_ly_yeu_cau)
}

private fun HttpException.serverMessage(): String? = try {
    val body = response()?.errorBody()?.string().orEmpty()
    JsonParser.parseString(body).asJsonObject
        .getAsJsonObject("ResponseStatus")?.get("Message")?.asString?.takeIf { it.isNotBlank() }
} catch (e: Exception) {
    null
}
