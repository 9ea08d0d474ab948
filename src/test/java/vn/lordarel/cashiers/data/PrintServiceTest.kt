/*
 * Robolectric tests of PrintService: building kitchen ticket HTML, queueing jobs for several kinds
 * of printers, and filling templates for stock and return slips. A WebView subclass returns a
 * fixed black picture so a job has something to print, and the page-load callbacks are run so the
 * service's client sees a finished page. Jobs that cannot print are looked up in DatabaseHelper's
 * waiting print data, and isPrinting on the app turning false marks the queue as worked through.
 */
package vn.lordarel.cashiers.data

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.Color
import android.graphics.Picture
import android.webkit.WebView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.data.local.DatabaseHelper
import vn.lordarel.cashiers.data.model.OrderStockListDetail
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.data.model.PrintCook
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.ResultReturnProduct
import vn.lordarel.cashiers.data.model.ReturnProductDetail

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    /** Its helpers only: the stand-in server is not needed here. */
    private val testApp = TestApp()
    private val app = testApp.app
    private val prefs = testApp.component.preferencesHelper()

    /** As RestaurantV2Presenter builds it: one line for one kitchen printer. */
    private fun printCook(product: Product) = PrintCook("Bàn 1", "A", "", "Bếp", listProduct = listOf(product))

    @Test
    fun kitchenTicketPrintsTheUnsentQuantityOnce() {
        // Quantity 3 with 1 already processed leaves 2 to send to the kitchen.
        val product = Product(name = "Phở bò", unit = "Tô", quantity = 3.0, processed = 1.0)

        // Filled from the kitchen template in preferences; the asserts below show the call also
        // raises processed to the full quantity.
        val html = PrintService.getHtmlPrintCook(app, prefs, printCook(product), prefs.getHtmlPrintCook())

        // Expects the product, the unsent 2 with its unit, and the room followed by its position
        // in brackets.
        assertTrue(html.contains("Phở bò") && html.contains("2 Tô") && html.contains("Bàn 1 [A]"))
        assertEquals(3.0, product.processed, 0.0)
        // With processed now equal to quantity nothing is left unsent, so the same call yields
        // empty text and the item cannot be printed twice.
        assertEquals("", PrintService.getHtmlPrintCook(app, prefs, printCook(product), prefs.getHtmlPrintCook()))
    }

    private fun printService(): PrintService {
        val webView = object : WebView(app) {
            // a WebView draws nothing under Robolectric: a rendered page stands in
            override fun capturePicture() = Picture().apply {
                // Same width as the Size 384 given to the printers below.
                beginRecording(384, 200).drawColor(Color.BLACK)
                endRecording()
            }
        }
        // the page load then ends in the client's onPageFinished
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        // The app graph's single print service, given the prepared WebView.
        val printService = testApp.component.printService()
        printService.setWebview(webView, null)
        return printService
    }

    @Test
    fun kitchenTicketWithNoPrinterWaitsToBePrintedAgain() {
        val printService = printService()

        // No printer is saved under Bếp in this test's preferences, so the job cannot print.
        printService.startActionPrintCookV2(app, prefs, printCook(Product(name = "Phở bò", quantity = 2.0)))

        // Once the queue is done, exactly one job is expected to wait, with type 12 and the
        // ticket's HTML.
        testApp.waitUntil { !app.isPrinting }
        val waiting = DatabaseHelper(app).getWaitingPrintData().single()
        assertEquals(12, waiting.typePrint)
        assertTrue(waiting.html.contains("Phở bò"))
    }

    @Test
    fun eachKindOfPrinterEndsItsJobAndAJobNotPrintedWaits() {
        // Printer settings are written as JSON straight into the preferences file the app reads,
        // under one key per printer name.
        val printers = app.getSharedPreferences("cashiers_pref_file", 0).edit()
        // built in, USB (not on this device), Bluetooth with no paper width set
        printers.putString("PREF_KEY_PRINTER_Bếp", "{\"Id\":1,\"Size\":384}").putString("PREF_KEY_PRINTER_Bar", "{\"Id\":4,\"Size\":384}")
            .putString("PREF_KEY_PRINTER_Quầy", "{\"Id\":3,\"Size\":0}").commit()
        // The Bluetooth printer needs this permission, an enabled adapter and a bonded device to
        // be reachable.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        adapter.enable()
        shadowOf(adapter).setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")))
        val printService = printService()

        // One job per printer, each with the printer's name as its only product.
        for (printer in listOf("Bếp", "Bar", "Quầy")) {
            printService.startActionPrintCookV2(app, prefs, PrintCook("Bàn 1", "A", "", printer, listProduct = listOf(Product(name = printer, quantity = 1.0))))
        }

        testApp.waitUntil { !app.isPrinting }
        // Only the built-in printer (Id 1) finishes; the USB job (Id 4) and the Bluetooth job (Id
        // 3) wait, in that order.
        assertEquals(listOf(4, 3), DatabaseHelper(app).getWaitingPrintData().map { it.printer!!.id })
    }

    @Test
    fun slipsPrintWithoutNoteOrSupplierContact() {
        // Gson leaves Name and Phone null, as an answer without them would.
        val supplier = Gson().fromJson("{\"Name\":null,\"Phone\":null}", Partner::class.java)
        // The three placeholders are separated by | so each result shows what replaced which.
        val html = "{Nha_Cung_Cap}|{Dien_Thoai_Nha_Cung_Cap}|{Ghi_Chu}"
        val stock = OrderStockResult(partner = supplier)

        // Null supplier fields and an absent note become empty text; the receipt leaves {Ghi_Chu}
        // unfilled and the return slip leaves both supplier placeholders.
        assertEquals("||", PrintService.getHtmlPrintOrderStockImport(prefs, stock, OrderStockListDetail(), html))
        assertEquals("||{Ghi_Chu}", PrintService.getHtmlPrintOrderStockReceipt(prefs, stock, OrderStockListDetail(), html))
        assertEquals("{Nha_Cung_Cap}|{Dien_Thoai_Nha_Cung_Cap}|", PrintService.getHtmlPrintReturnProduct(prefs, ResultReturnProduct(), ReturnProductDetail(), html))
    }
}
