/*
 * Builds and keeps one PowerMenu popup with fixed styling, and lets callers mark and react to the
 * selected entry. createMenu must run first because it stores the menu in menuFilter. choose and
 * listener use safe calls, so they do nothing until createMenu has run. Calling createMenu again
 * replaces the stored menu, and a listener attached earlier stays on the old one.
 */
package vn.lordarel.cashiers.ui.custom.popupMenu

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import androidx.lifecycle.Lifecycle
import com.skydoves.powermenu.MenuAnimation
import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem
import vn.lordarel.cashiers.R
import vn.lordarel.cashierspos365.util.extension.convertDpToPixel

class PopupMenu(val context: Context) {

  var menuFilter: PowerMenu? = null
    private set

  fun createMenu(list: List<PowerMenuItem>): PowerMenu {
    // WIDTH and the corner radius are given in dp and converted to pixels for the current screen
    // density.
    this.menuFilter = PowerMenu.Builder(context)
      .setTextSize(TEXT_SIZE)
      .setWidth(WIDTH.convertDpToPixel(context.resources).toInt())
      .setAutoDismiss(true)
      .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
      .setMenuRadius(16f.convertDpToPixel(context.resources))
      .setMenuShadow(10f)
      .setBackgroundAlpha(0f)
      .setTextGravity(Gravity.CENTER)
      .setSelectedEffect(true)
      .setSelectedTextColor(Color.WHITE)
      .setMenuColor(Color.WHITE)
      .setSelectedMenuColorResource(R.color.primaryColor)
      .setInitializeRule(Lifecycle.Event.ON_CREATE, 0)
      .apply {
        for (i in list) {
          addItem(i)
        }
      }
      .build()
    return this.menuFilter!!
  }

  fun choose(position: Int) {
    menuFilter?.setSelectedPosition(position)
  }

  fun listener(action: (item: PowerMenuItem) -> Unit) {
    menuFilter?.setOnMenuItemClickListener(object : OnMenuItemClickListener<PowerMenuItem> {
      override fun onItemClick(position: Int, item: PowerMenuItem) {
        // Records the tapped position so the selected colours move to that item before the
        // caller's action runs.
        menuFilter?.selectedPosition = position
        action.invoke(item)
      }
    })
  }

  companion object {
    const val WIDTH = 180
    const val TEXT_SIZE = 16
  }
}
