/*
 * Robolectric tests for the label template screen, reached through the main screen's drawer.
 * openTemp routes RxJava's io scheduler to a TestScheduler while the activity is created, so io
 * work started then waits until triggerActions. The beforeCodesLoad hook runs in that window,
 * before the presenter's print codes exist. Helpers pick built-in templates from the popup menu,
 * bind list rows by hand, retype searches, read preview lines and the clipboard, and cut the
 * network. The tests cover default and server templates, code completion, text and HTML preview,
 * the code dialog and wide-screen panel, saving with and without the server, and test printing
 * through the print queue.
 */
package vn.lordarel.cashiers.ui.edit.temp

import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.google.android.material.navigation.NavigationView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.TestApp
import vn.lordarel.cashiers.data.local.DatabaseHelper
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class TempActivityTest {
    @get:Rule
    val testApp = TestApp()
    private val prefs get() = testApp.component.preferencesHelper()
    /**
     * sample is the text the preview is expected to draw for the product name. oneLine is a single
     * TEXT command holding the {Product_Name} code.
     */
    private val sample = "TRÀ SỮA CHÂN TRÂU ĐƯỜNG ĐEN ĐÁ"
    private val oneLine = "TEXT 10,45,\"2\",0,1,1,\"{Product_Name}\""

    /** Signs in, opens the main screen (the print surface) and takes its drawer's label entry. */
    private fun openTemp(beforeCodesLoad: (TempActivity) -> Unit = {}): TempActivity {
        testApp.signIn()
        testApp.bindService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(R.id.nav_temp_setting, 0)
        // The handler is set before the activity is built, so io work scheduled during its
        // creation lands on this TestScheduler and waits.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        val temp = Robolectric.buildActivity(TempActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        beforeCodesLoad(temp)
        // The handler is cleared before the held actions run, so later io work uses the normal
        // scheduler again.
        RxJavaPlugins.setIoSchedulerHandler(null)
        io.triggerActions()
        // Waits until the presenter's list of print codes has been filled.
        testApp.waitUntil { temp.presenter.listPrintCode.isNotEmpty() }
        return temp
    }

    private fun TempActivity.editor() = findViewById<EditText>(R.id.tvTempInput)!!

    private fun TempActivity.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        // Idling after the click lets the work the click posted run before the test checks its
        // result.
        testApp.idle()
    }

    /** Picks an entry of the built-in template menu. */
    private fun TempActivity.chooseDefault(position: Int) {
        click(R.id.btnDefault)
        // The template menu opens as a popup window, so its list is found in the app shadow's
        // latest popup. Position 0 gives the HTML template and position 1 gives the command
        // template.
        val menu = shadowOf(testApp.app).latestPopupWindow.contentView
        menu.findViewById<ListView>(com.skydoves.powermenu.R.id.power_menu_listView).performItemClick(null, position, 0)
        testApp.idle()
    }

    /** The rows of the list, bound as the screen binds them. */
    private fun BaseRecycleView.rows(): List<View> = (0 until adapter!!.itemCount).map { i ->
        adapter!!.createViewHolder(this, adapter!!.getItemViewType(i)).also { adapter!!.bindViewHolder(it, i) }.itemView
    }

    private fun BaseRecycleView.codes() = rows().map { it.findViewById<TextView>(R.id.tvCode).text.toString() }

    /** Types in the search box until the list shows what is looked for (the search starts listening off the main thread). */
    private fun SearchView.search(text: String, shown: () -> Boolean) = testApp.waitUntil {
        setQuery("", false)
        setQuery(text, false)
        testApp.advance(1)
        shown()
    }

    private fun TempActivity.labelLines(): List<String> {
        val lines = findViewById<FrameLayout>(R.id.layoutTempOld)!!
        return (0 until lines.childCount).map { (lines.getChildAt(it) as TextView).text.toString() }
    }

    private fun clipboardText() =
        testApp.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /**
     * With no active network info the device counts as offline.
     */
    private fun goOffline() = shadowOf(testApp.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    @Test
    fun opensWithTheDefaultTemplateWhenNoneIsStored() {
        val temp = openTemp()
        assertEquals("Thiết lập mẫu tem", temp.supportActionBar!!.title)
        // With no stored template the editor opens on the command template, and that text is also
        // stored in tempPrint.
        assertTrue(temp.editor().text.startsWith("COUNTRY 061\nDIRECTION 1"))
        assertEquals(temp.editor().text.toString(), prefs.tempPrint)
    }

    @Test
    fun typingACodeOffersItsCompletion() {
        val temp = openTemp()
        val editor = temp.editor()
        editor.setSelection(editor.length())
        // A partly typed, lower-case code after an open brace brings up matching codes. Clicking
        // "Ten_Cua_Hang" completes it with its closing brace and hides the strip.
        editor.text.insert(editor.selectionStart, "TEXT 10,10,\"2\",0,1,1,\"{ten_c")
        val strip = temp.findViewById<BaseRecycleView>(R.id.recycleListFilter)!!
        assertEquals(View.VISIBLE, strip.visibility)
        assertEquals(listOf("Ten_Cua_Hang"), strip.codes())
        strip.rows()[0].performClick()
        assertTrue(editor.text.endsWith("TEXT 10,10,\"2\",0,1,1,\"{Ten_Cua_Hang}"))
        assertEquals(View.GONE, strip.visibility)
    }

    @Test
    fun resetsToEitherBuiltInTemplate() {
        val temp = openTemp()
        temp.chooseDefault(0)
        assertTrue(temp.editor().text.startsWith("<!DOCTYPE html>"))
        temp.chooseDefault(1)
        assertTrue(temp.editor().text.startsWith("COUNTRY 061"))
        assertEquals(temp.editor().text.toString(), prefs.tempPrint)
    }

    @Test
    fun loadsTheBranchsTemplateFromTheServer() {
        val temp = openTemp()
        temp.click(R.id.btnLoadOnline)
        // The branch's template from the server starts with "SIZE 50 mm,30 mm" and is stored in
        // preferences too.
        testApp.waitUntil { temp.editor().text.startsWith("SIZE 50 mm,30 mm\nCLS") }
        assertEquals(temp.editor().text.toString(), prefs.tempPrint)
    }

    @Test
    fun offlineTheServersTemplateIsNotAsked() {
        val temp = openTemp()
        goOffline()
        temp.click(R.id.btnLoadOnline)
        // Offline, the screen shows the network toast and the editor keeps the default template.
        assertEquals("Vui lòng kiểm tra kết nối mạng", ShadowToast.getTextOfLatestToast())
        assertTrue(temp.editor().text.startsWith("COUNTRY 061"))
    }

    @Test
    fun previewDrawsTheSampleThroughTextCommandsAndHtml() {
        val temp = openTemp()
        temp.click(R.id.btnPreview)
        // The command template's preview draws each text line as a TextView in layoutTempOld and
        // shows the label size.
        testApp.waitUntil { sample in temp.labelLines() }
        assertTrue("Quán Cà Phê Hương Quê" in temp.labelLines())
        assertEquals("Kích thước tem: 50 x 30 mm", temp.findViewById<TextView>(R.id.tvTempSize)!!.text)

        // Going back closes the preview. The HTML template's preview then goes through the WebView
        // and carries the label size in its style.
        temp.onBackPressed()
        testApp.idle()
        temp.chooseDefault(0)
        temp.click(R.id.btnPreview)
        val web = shadowOf(temp.findViewById<WebView>(R.id.webTemp)!!)
        testApp.waitUntil { web.lastLoadDataWithBaseURL?.data?.contains(sample) == true }
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("width:50mm; height: 30mm"))
    }

    @Test
    fun noPreviewWithoutALabelPrinter() {
        // Stores a label printer setting whose Id is 0. With it the preview is refused with a
        // toast, and layoutTempOld is never added to the screen.
        testApp.app.getSharedPreferences("cashiers_pref_file", 0).edit()
            .putString("PREF_KEY_PRINTER_Temp", "{\"Id\":0,\"Size\":5030}").commit()
        val temp = openTemp()
        temp.click(R.id.btnPreview)
        assertEquals("Vui lòng kiểm tra thiết lập máy in tem", ShadowToast.getTextOfLatestToast())
        assertNull(temp.findViewById(R.id.layoutTempOld))
    }

    @Test
    fun listsFiltersAndCopiesCodesInADialog() {
        val temp = openTemp()
        shadowOf(temp).clickMenuItem(R.id.show_print_code)
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<BaseRecycleView>(R.id.recycleList)
        // The dialog lists 22 codes. Searching "gio" narrows them to one, and clicking that code
        // copies it to the clipboard and closes the dialog.
        assertEquals(22, list.adapter!!.itemCount)
        dialog.findViewById<SearchView>(R.id.etSearchProduct).search("gio") { list.codes() == listOf("Gio_Hien_Tai") }
        list.rows()[0].performClick()
        assertEquals("Gio_Hien_Tai", clipboardText())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun codesAskedForBeforeTheyLoadAreFoundOnceLoaded() {
        // The hook opens the code dialog while the io work is still held, so the dialog's list
        // starts empty.
        var dialogList: BaseRecycleView? = null
        openTemp {
            shadowOf(it).clickMenuItem(R.id.show_print_code)
            dialogList = ShadowDialog.getLatestDialog().findViewById(R.id.recycleList)
        }
        assertEquals(0, dialogList!!.adapter!!.itemCount)
        // Once the codes have loaded, the same dialog's search still finds them.
        ShadowDialog.getLatestDialog().findViewById<SearchView>(R.id.etSearchProduct).search("gio") { dialogList!!.codes() == listOf("Gio_Hien_Tai") }
    }

    @Test
    @Config(qualifiers = "w960dp")
    fun wideScreenPreviewsBesideTheEditorAndListsCodesInAPanel() {
        val temp = openTemp()
        temp.editor().setText(oneLine)
        // On a wide screen, editing the text updates the preview without pressing the preview
        // button.
        testApp.waitUntil { temp.labelLines() == listOf(sample) }

        shadowOf(temp).clickMenuItem(R.id.show_print_code)
        testApp.idle()
        // There the codes open in a panel on the screen instead of a dialog, and its close control
        // hides the panel again.
        val panel = temp.findViewById<FrameLayout>(R.id.layoutFragmentPrintCode)!!
        assertEquals(View.VISIBLE, panel.visibility)
        val list = panel.findViewById<BaseRecycleView>(R.id.recycleList)
        panel.findViewById<SearchView>(R.id.etSearchProduct).search("chieu") { list.codes() == listOf("Chieu_Rong", "Chieu_Cao") }
        list.rows()[1].performClick()
        assertEquals("Chieu_Cao", clipboardText())
        panel.findViewById<View>(R.id.tvClose).performClick()
        assertEquals(View.GONE, panel.visibility)
    }

    /** Opens the screen with oneLine typed and previewed (a save made before the preview is cleared by it). */
    private fun openWithOneLinePreviewed(): TempActivity {
        val temp = openTemp()
        temp.editor().setText(oneLine)
        temp.click(R.id.btnPreview)
        testApp.waitUntil { sample in temp.labelLines() }
        return temp
    }

    @Test
    fun savesOnTheServerThenOnTheDevice() {
        val temp = openWithOneLinePreviewed()
        temp.click(R.id.btnSave)
        testApp.waitUntil { prefs.tempPrint == oneLine }
        // The saved template must carry oneLine as its content and 1001 as its retailer id.
        val saved = testApp.server.printTemplate(1, 12)
        assertEquals(oneLine, saved["Content"].asString)
        assertEquals(1001, saved["RetailerId"].asInt)
    }

    @Test
    fun offlineSavesOnTheDeviceOnly() {
        val temp = openTemp()
        temp.editor().setText(oneLine)
        temp.click(R.id.btnPreview)
        goOffline()
        temp.click(R.id.btnSave)
        assertTrue(ShadowToast.showedToast("Vui lòng kiểm tra kết nối mạng"))
        assertEquals(oneLine, prefs.tempPrint)
        // The server keeps its earlier template, which starts with "SIZE 50 mm".
        assertTrue(testApp.server.printTemplate(1, 12)["Content"].asString.startsWith("SIZE 50 mm"))
    }

    @Test
    fun aSaveTheServerCannotTakeIsKeptOnTheDeviceAndTold() {
        val temp = openWithOneLinePreviewed()
        // Even with the server stopped, the save still reaches preferences, and the network toast
        // is shown.
        testApp.server.stop()
        temp.click(R.id.btnSave)
        testApp.waitUntil { prefs.tempPrint == oneLine }
        assertTrue(ShadowToast.showedToast("Vui lòng kiểm tra kết nối mạng"))
    }

    @Test
    fun testPrintGoesThroughThePrintQueueAndLeavesIt() {
        val temp = openTemp()
        temp.click(R.id.btnPreview)
        testApp.waitUntil { sample in temp.labelLines() }
        temp.click(R.id.btnPrintTest)
        val database = DatabaseHelper(testApp.app)
        // Waits for a print job to be queued in the database and for the app to stop printing.
        testApp.waitUntil { database.getWaitingPrintData().isNotEmpty() && !testApp.app.isPrinting }
        val job = database.getWaitingPrintData().single()
        assertEquals(13, job.typePrint)
        // The job has type 13, and its content holds the sample in quotes because the TEXT
        // command's code was filled in.
        assertTrue(job.html.contains("\"$sample\""))
        // The in-memory print queue is empty again after the job ran.
        assertNull(testApp.app.queuePrint.dequeue())
    }

    @Test
    fun anHtmlTemplatesTestPrintHasEveryCodeFilled() {
        val temp = openTemp()
        temp.chooseDefault(0)
        temp.click(R.id.btnPreview)
        testApp.waitUntil { shadowOf(temp.findViewById<WebView>(R.id.webTemp)!!).lastLoadDataWithBaseURL?.data?.contains(sample) == true }
        temp.click(R.id.btnPrintTest)
        val label = testApp.app.currentHtmlPrinter.orEmpty()
        // The regex matches any "{word}" code. None may remain, and the label is passed as the
        // failure message.
        assertTrue(label, label.contains(sample) && !Regex("\\{\\w+}").containsMatchIn(label))
    }
}
