package vn.lordarel.cashiers.util.extension

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Shows the placeholder, then the image at the URL once it has been downloaded on a background
 * thread; the placeholder stays if it cannot be loaded.
 */
fun ImageView.loadImage(url: String, @DrawableRes placeholderRes: Int) {
    setImageResource(placeholderRes)
    Thread {
        val bitmap = try {
            (URL(url).openConnection() as? HttpURLConnection)?.run {
                try {
                    inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    disconnect()
                }
            }
        } catch (e: IOException) {
            null
        }
        if (bitmap != null) post { setImageBitmap(bitmap) }
    }.start()
}

fun Context.createDrawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)
