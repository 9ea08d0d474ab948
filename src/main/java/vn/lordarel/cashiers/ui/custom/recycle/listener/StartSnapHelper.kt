package vn.lordarel.cashiers.ui.custom.recycle.listener

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * After a fling the row nearest the middle comes to rest at the start edge.
 */
class StartSnapHelper : LinearSnapHelper() {
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val horizontal = layoutManager.canScrollHorizontally()
        val helper = if (horizontal) OrientationHelper.createHorizontalHelper(layoutManager) else OrientationHelper.createVerticalHelper(layoutManager)
        val distance = helper.getDecoratedStart(targetView) - helper.startAfterPadding
        return if (horizontal) intArrayOf(distance, 0) else intArrayOf(0, distance)
    }
}
