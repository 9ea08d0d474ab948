package vn.lordarel.cashiers.data

import android.graphics.Color
import android.graphics.Picture
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.data.local.DatabaseHelper
import vn.lordarel.cashiers.data.model.PrintCook
import vn.lordarel.cashiers.data.model.Product

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    /** Its helpers only: the stand-in server is not needed here. */
    private val testApp = TestApp()
    private val app = testApp.app
    private val prefs = testApp.component.preferencesHelper()

    /** As RestaurantV2Presenter builds it: one line for one kitchen printer. */
    private fun printCook(product: Product) = PrintCook("Bàn 1", "A", "", "Bếp", listProductRemoved = listOf(product))

    @Test
    fun kitchenTicketPrintsTheUnsentQuantityOnce() {
        val product = Product(name = "Phở bò", unit = "Tô", quantity = 3.0, processed = 1.0)

        val html = PrintService.getHtmlPrintCook(app, prefs, printCook(product), prefs.getHtmlPrintCook())

        assertTrue(html.contains("Phở bò") && html.contains("2 Tô") && html.contains("Bàn 1 [A]"))
        assertEquals(3.0, product.processed, 0.0)
        assertEquals("", PrintService.getHtmlPrintCook(app, prefs, printCook(product), prefs.getHtmlPrintCook()))
    }

    @Test
    fun kitchenTicketWithNoPrinterWaitsToBePrintedAgain() {
        val webView = object : WebView(app) {
            // a WebView draws nothing under Robolectric: a rendered page stands in
            override fun capturePicture() = Picture().apply {
                beginRecording(384, 200).drawColor(Color.BLACK)
                endRecording()
            }
        }
        // the page load then ends in the client's onPageFinished
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        val printService = testApp.component.printService()
        printService.setWebview(webView, null)

        printService.startActionPrintCookV2(app, prefs, printCook(Product(name = "Phở bò", quantity = 2.0)))

        testApp.waitUntil { !app.isPrinting }
        val waiting = DatabaseHelper(app).getWaitingPrintData().single()
        assertEquals(12, waiting.typePrint)
        assertTrue(waiting.html.contains("Phở bò"))
    }
}
