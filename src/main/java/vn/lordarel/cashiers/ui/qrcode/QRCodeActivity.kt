/*
 * Shows the current retailer's name, address and phone, one per line, both as text and as a QR
 * code built from that same text.
 */
package vn.lordarel.cashiers.ui.qrcode

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.util.extension.generateQR
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * Shows the shop's QR code (its name, address and phone) for customers to scan.
 */
class QRCodeActivity : BaseActivity() {
    override fun createLayout() {
        setContentView(R.layout.activity_info)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
    }

    override fun createVariableView() {
        setTitle(R.string.ma_qr)
        val retailer = preferencesHelper.sessionSetting.currentRetailer
        val text = listOf(retailer.name, retailer.address, retailer.phone).joinToString("\n")
        findViewById<TextView>(R.id.tvInfo)!!.text = text
        // The QR code encodes exactly the text shown, so a scan reads what is on screen.
        findViewById<ImageView>(R.id.imgInfo)!!.setImageBitmap(generateQR(text))
    }

    override fun createVariableNormal() {
    }
}
