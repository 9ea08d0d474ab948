package vn.lordarel.cashierspos365.util.extension

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Pixels on this screen for a size in dp.
 */
fun Int.convertDpToPixel(res: Resources): Int = (this * res.displayMetrics.density).roundToInt()

fun Float.convertDpToPixel(res: Resources): Float = this * res.displayMetrics.density

/**
 * For grid items this many pixels wide, in the share ratio of the screen width: the space in dp to
 * leave between items (and at both ends), and how many items fit in a row (at least one).
 */
fun Int.getCountAndSpaceInGrid(resources: Resources, ratio: Float): Pair<Int, Int> {
    val metrics = resources.displayMetrics
    val width = metrics.widthPixels * ratio
    val count = (width / this).toInt().coerceAtLeast(1)
    val space = ((width - count * this) / (count + 1) / metrics.density).toInt().coerceAtLeast(0)
    return Pair(space, count)
}
