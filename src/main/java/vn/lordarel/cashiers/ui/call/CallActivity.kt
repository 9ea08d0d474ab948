package vn.lordarel.cashiers.ui.call

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import vn.lordarel.cashiers.R
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * Support: shows the shop's phone number and calls it.
 */
class CallActivity : BaseActivity() {
    override fun createLayout() {
        setContentView(R.layout.activity_info)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
    }

    override fun createVariableView() {
        setTitle(R.string.ho_tro)
        val phone = preferencesHelper.sessionSetting.currentRetailer.phone
        findViewById<TextView>(R.id.tvInfo)!!.text = phone
        findViewById<Button>(R.id.btnInfo)!!.apply {
            visibility = View.VISIBLE
            setOnClickListener { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
        }
    }

    override fun createVariableNormal() {
    }
}
