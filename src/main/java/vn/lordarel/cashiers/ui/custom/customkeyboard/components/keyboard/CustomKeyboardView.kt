package vn.lordarel.cashiers.ui.custom.customkeyboard.components.keyboard

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The app's on-screen keyboard panel.
 */
class CustomKeyboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    /**
     * Hides the keyboard at once.
     */
    fun forceCollapse() {
        visibility = GONE
    }
}
