/*
 * Shows one text block with the signed-in user's name and user name and the retailer's name. All
 * three are read from the stored session when the view is set up, and nothing is fetched.
 */
package vn.lordarel.cashiers.ui.employee

import android.os.Bundle
import android.widget.TextView
import vn.lordarel.cashiers.R
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * Shows the employee who is signed in.
 */
class EmployeeActivity : BaseActivity() {
    override fun createLayout() {
        setContentView(R.layout.activity_info)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
    }

    override fun createVariableView() {
        setTitle(R.string.nhan_vien)
        val session = preferencesHelper.sessionSetting
        findViewById<TextView>(R.id.tvInfo)!!.text = getString(
            R.string.thong_tin_nhan_vien, session.currentUser.name, session.currentUser.userName, session.currentRetailer.name
        )
    }

    override fun createVariableNormal() {
    }
}
