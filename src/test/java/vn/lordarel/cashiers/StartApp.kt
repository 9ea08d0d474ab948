package vn.lordarel.cashiers

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as the device would (the manifest's launcher Activity, with the stand-in server
 * listening) and prints what the screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val testApp = TestApp()

    @Test
    fun start() {
        val launcher = testApp.app.packageManager.getLaunchIntentForPackage(testApp.app.packageName)!!
        val activityClass = Class.forName(launcher.component!!.className).asSubclass(android.app.Activity::class.java)
        val screen = Robolectric.buildActivity(activityClass, launcher).setup().get()
        println("${screen.javaClass.simpleName}:")
        print(screen.window.decorView)
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        when {
            view is EditText -> println("  [${view.hint}] ${view.text}")
            view is TextView && view.text.isNotEmpty() -> println("  ${view.text}")
            view is ViewGroup -> (0 until view.childCount).forEach { print(view.getChildAt(it)) }
        }
    }
}
