package vn.lordarel.cashiers.ui.basic.fragment

import androidx.fragment.app.Fragment
import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.data.PrintService

/**
 * Marker for the views that are fragments.
 */
interface FragmentView {
    /** The app's print queue. */
    fun getPrintServ(): PrintService =
        CashierApplication.get((this as Fragment).requireContext()).applicationComponent.printService()
}
