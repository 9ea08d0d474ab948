package vn.lordarel.cashiers.data.local

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber
import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.print.EscPosManager
import vn.lordarel.cashierspos365.injection.ApplicationContext

/**
 * The Bluetooth printer: an RFCOMM (serial port) connection to a paired device, kept open between
 * jobs, that takes ESC/POS bytes.
 */
@Singleton
class BluetoothHelper @Inject constructor(@ApplicationContext private val context: Context) {
    private var socket: BluetoothSocket? = null

    /**
     * Connects to the printer of the job being printed (its Printer.value is the device address),
     * or to the first paired device when none is chosen; then calls onComplete, or onError when
     * Bluetooth is off, nothing is paired or the device does not answer.
     */
    fun readyDevice(onComplete: () -> Unit, onError: () -> Unit) {
        val ready = try {
            connect()
        } catch (e: Exception) {
            // IOException from the device, SecurityException without the Bluetooth permission
            Timber.e(e)
            close()
            false
        }
        if (ready) onComplete() else onError()
    }

    private fun connect(): Boolean {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        if (adapter == null || !adapter.isEnabled) return false
        val devices = adapter.bondedDevices.orEmpty()
        val address = CashierApplication.get(context).currentTypeAndValuePrinter?.value
        val device = devices.firstOrNull { it.address == address } ?: devices.firstOrNull() ?: return false
        if (socket?.isConnected == true && socket?.remoteDevice == device) return true
        close()
        val newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        socket = newSocket
        newSocket.connect()
        return true
    }

    private fun close() {
        try {
            socket?.close()
        } catch (e: IOException) {
            Timber.e(e)
        }
        socket = null
    }

    /**
     * Prints bitmap n times, then extra, on the device readyDevice connected to.
     */
    fun printer(bitmap: Bitmap, n: Int = 1, extra: Bitmap? = null) {
        val out = socket?.outputStream ?: return
        try {
            repeat(n) { out.write(EscPosManager.rasterImage(bitmap)) }
            extra?.let { out.write(EscPosManager.rasterImage(it)) }
            out.flush()
        } catch (e: IOException) {
            close()
            throw e
        }
    }

    fun getBitmapByResource(@DrawableRes id: Int): Bitmap = BitmapFactory.decodeResource(context.resources, id)

    companion object {
        /** The Serial Port Profile, which Bluetooth receipt printers offer. */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
