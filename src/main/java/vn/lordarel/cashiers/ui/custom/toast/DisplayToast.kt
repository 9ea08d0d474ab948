package vn.lordarel.cashiers.ui.custom.toast

import android.content.Context
import android.widget.Toast

/**
 * Shows a toast when run, so it can be posted to the main thread from anywhere. A true flag shows
 * it longer; type is the kind of message (1 error, 2 success, 3 notice, 4 warning).
 */
class DisplayToast(
    private val context: Context,
    private val flag: Boolean,
    private val type: Int,
    private val message: String
) : Runnable {
    private var toast: Toast? = null

    override fun run() {
        toast = Toast.makeText(context, message, if (flag) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).also { it.show() }
    }

    fun cancel() {
        toast?.cancel()
    }
}
