package vn.lordarel.cashiers.ui.basic

import androidx.annotation.StringRes

/**
 * What every screen offers its presenters and listeners. Toast types: 1 error, 2 success,
 * 3 notice, 4 warning.
 */
interface ActivityView {
    fun showToast(@StringRes message: Int, flag: Boolean = false, type: Int = 3)
    fun showToast(message: String, flag: Boolean = false, type: Int = 3)

    /** replace: the toast this screen showed before goes first. */
    fun showToast(message: String, flag: Boolean, type: Int, replace: Boolean)

    /** The action gets the checked positions and their texts joined by ", ". */
    fun showDialogMultiChoice(title: String, items: List<String>, selected: List<Int>, cancelable: Boolean,
                              positiveText: String, action: (List<Int>, String) -> Unit)
}
