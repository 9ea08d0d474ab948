package vn.lordarel.cashiers.util.extension

import android.content.res.Resources
import java.util.Date
import java.util.concurrent.TimeUnit
import vn.lordarel.cashiers.R

object DateTimeUtils {
    /**
     * Time passed from one date to the next, in whole minutes: "5 phút" under an hour,
     * "2 giờ 3 phút" under a day, then "1 ngày".
     */
    fun getDifferenceDate(from: Date, to: Date, res: Resources): CharSequence {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(to.time - from.time)
        return when {
            minutes < 60 -> res.getString(R.string.thoi_gian_phut, minutes)
            minutes < 24 * 60 -> res.getString(R.string.thoi_gian_gio_phut, minutes / 60, minutes % 60)
            else -> res.getString(R.string.thoi_gian_ngay, minutes / (24 * 60))
        }
    }
}
