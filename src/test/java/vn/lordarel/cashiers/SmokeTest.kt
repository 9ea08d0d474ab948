package vn.lordarel.cashiers

import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertEquals("Thu ngân", a.getString(R.string.app_name))
    }
}
