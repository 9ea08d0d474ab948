/*
 * Shows a camera barcode scanner inside an activity's layout and reports each scanned code to a
 * callback. The scanner view is inflated from a view stub on first show. After that it is shown,
 * hidden, resumed and paused through the same stub. Reported codes are cached so the continuous
 * decoder does not report one code again and again. The cache is emptied shortly after each report
 * and on pause.
 */
package vn.lordarel.cashiers.ui.handler

import android.app.Activity
import android.view.View
import android.view.ViewStub
import android.widget.ImageButton

import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CompoundBarcodeView

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import vn.lordarel.cashiers.R

/**
 * actionDone receives either the decoded text, or ACTION_ZOOM_IN when the zoom button is pressed,
 * after which the scanner is hidden.
 */
class BarcodeScanner(val activity: Activity, val actionDone: (String) -> Unit) {
    var barcodeView: CompoundBarcodeView? = null
    var viewStubBarcode: ViewStub? = null
    var btnCloseBarcode: ImageButton? = null
    var btnZoomIn: ImageButton? = null
    var beepManager: BeepManager? = null
    var listCache: MutableList<String> = mutableListOf()

    companion object {
        const val ACTION_ZOOM_IN = "ACTION_ZOOM_IN"
    }

    private fun initBarcode() {
        viewStubBarcode = activity.findViewById(R.id.viewStubBarcode)
        viewStubBarcode?.inflate()
        barcodeView = activity.findViewById(R.id.barcodeView)
        btnCloseBarcode = activity.findViewById(R.id.btnCloseBarcode)
        btnZoomIn = activity.findViewById(R.id.btnZoomIn)
        barcodeView?.setStatusText(activity.getString(R.string.quet_ma))
        btnCloseBarcode?.setOnClickListener {
            hideBarcodeScan()
        }
        btnZoomIn?.setOnClickListener {
            actionDone(ACTION_ZOOM_IN)
            hideBarcodeScan()
        }
        beepManager = BeepManager(activity)
        // Decoding keeps running after a hit, so the cache check stops the same code from beeping
        // and firing actionDone on every frame.
        barcodeView?.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult?) {
                var text = result?.text
                if (text != null && listCache.contains(text).not()) {
                    listCache.add(text)
                    beepManager?.playBeepSoundAndVibrate()
                    actionDone(text)
                    scheduleToClear()
                }
            }

            override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {

            }
        })
    }

    // Lets the same code be scanned again after a short delay
    private fun scheduleToClear() {
        GlobalScope.launch {
            delay(1200)
            // Clears every cached code, not just the one just scanned, 1200 ms after each
            // accepted scan.
            listCache.clear()
        }
    }


    fun showBarcodeScan() {
        viewStubBarcode?.visibility = View.VISIBLE
        // The stub field stays set after the first inflate, so initBarcode runs once and later
        // calls only change visibility.
        if (viewStubBarcode == null)
            initBarcode()
        else
            viewStubBarcode?.visibility = View.VISIBLE

        resume()
    }

    fun hideBarcodeScan() {
        viewStubBarcode?.visibility = View.GONE
        pause()
    }

    fun resume() {
        barcodeView?.resume()
    }

    fun pause() {
        barcodeView?.pause()
        // Emptying the cache on pause lets a code scanned before hiding be reported again on the
        // next show.
        listCache.clear()
    }
}
