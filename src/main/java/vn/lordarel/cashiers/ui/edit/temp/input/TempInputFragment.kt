/*
 * Edits print-template text in an EditText and offers autocomplete for placeholders written as
 * {code}. Every edit posts the whole text on the EventBus and rescans backwards from the caret.
 * When an open brace with a partial code is found, matching codes from the parent presenter's list
 * fill a horizontal suggestion list. Picking one replaces the partial code and trims what is left
 * of the old code. Buttons load a default or online template through the injected presenter, or
 * open a preview in the host activity.
 */
package vn.lordarel.cashiers.ui.edit.temp.input

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.skydoves.powermenu.MenuAnimation
import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem

import java.util.Locale

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.model.PrintCode
import vn.lordarel.cashiers.print.PrintType
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.edit.temp.TempActivity
import vn.lordarel.cashiers.ui.edit.temp.TempPresenter
import vn.lordarel.cashiers.ui.edit.temp.adapter.TempPrintCodeFilterAdapter
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

class TempInputFragment : BaseFragment(), TempInputContract.View {

    @Inject
    lateinit var presenter: TempInputPresenter

    @Inject
    lateinit var adapterFilter: TempPrintCodeFilterAdapter

    @Inject
    lateinit var bus: EventBus

    /**
     * Caret position recorded in onTextChanged; together with posPasteStart it bounds the span
     * replaced when a suggestion is picked. Both stay -1 until first set.
     */
    private var posCurrentCursor = -1
    /**
     * Offset of the '{' found by filterPrintCode, which marks the start of the partial code to
     * replace.
     */
    private var posPasteStart = -1


    override fun getParent(): TempActivity {
        return getBaseActivity() as TempActivity
    }

    override fun getParentPresenter(): TempPresenter {
        return getParent().presenter
    }

    override fun createVariableStart(bundle: Bundle) {

    }

    override fun setLayout(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Injection has to run before attachView, because presenter is lateinit and reading it
        // earlier throws.
        getBaseActivity().getActivityComponent().inject(this)
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_temp_input, container, false)
    }

    override fun createVariableView(view: View?, savedInstanceState: Bundle?) {
        presenter.showTempText()
        requireView().findViewById<EditText>(R.id.tvTempInput).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Runs after every change, including setText from setTextTemp and the
                    // replacement made by the suggestion listener.
                    bus.post(BusEvent.EditTempPrint(s.toString()))
                    handlePrintCodeFilter()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Captured on every change, so it holds the caret position after the latest
                    // edit, which the suggestion click uses as the end of the replaced span.
                    posCurrentCursor = requireView().findViewById<EditText>(R.id.tvTempInput).selectionStart
                }
            })
        requireView().findViewById<EditText>(R.id.tvTempInput).setOnTouchListener { _, _ ->
                requireView().findViewById<BaseRecycleView>(R.id.recycleListFilter).visibility = View.GONE
                // Returning false leaves the touch unconsumed, so the EditText still handles it as
                // usual.
                false
            }
        requireView().findViewById<Button>(R.id.btnDefault).setOnClickListener { showMenuDefaultModel(requireView().findViewById(R.id.btnDefault)) }
        requireView().findViewById<Button>(R.id.btnLoadOnline).setOnClickListener {
            presenter.loadOnline()
        }

        requireView().findViewById<Button>(R.id.btnPreview)?.setOnClickListener {
            // A template printer type equal to NO_PRINT blocks the preview and only shows a toast.
            if (presenter.getPrinterSetting().temp.id == PrintType.NO_PRINT.value) {
                getParent().showToast(
                    R.string.vui_long_kiem_tra_thiet_lap_may_in_tem,
                    false,
                    4
                )
            } else {
                getParent().goTempShowFragment(
                    requireView().findViewById<EditText>(R.id.tvTempInput).text.toString()
                )
                getParent().hideSoftKeyboard()
                requireView().findViewById<BaseRecycleView>(R.id.recycleListFilter).visibility =
                    View.GONE
            }
        }
        requireView().findViewById<BaseRecycleView>(R.id.recycleListFilter)
            .setAdapter(adapterFilter.listener {
                requireView().findViewById<BaseRecycleView>(R.id.recycleListFilter).visibility = View.GONE
                // Replaces the text from the '{' up to the caret with the complete placeholder.
                // For example, "{Ord" at offsets 0 to 4 becomes "{OrderCode}" when that code is
                // picked. This edit fires the watcher again.
                requireView().findViewById<EditText>(R.id.tvTempInput).text.replace(posPasteStart,posCurrentCursor,"{${it.code}}")
                // Must follow the replace, because it scans forward from the caret position that
                // the replacement leaves.
                deleteTextAfterReplace()
            })
        requireView().findViewById<BaseRecycleView>(R.id.recycleListFilter)
            .initLinearLayoutManager(LinearLayoutManager.HORIZONTAL, false)
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun createVariableReload(bundle: Bundle) {

    }

    override fun onDestroy() {
        presenter.detachView()
        bus.unregister(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.print_code, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.show_print_code -> {
                // Two actions are passed: one hides the keyboard and opens the print-code list as
                // a fragment, and the other opens it as a dialog. handlerMultiUIwh960 decides
                // which one runs.
                getParent().handlerMultiUIwh960({
                    getParent().hideSoftKeyboard()
                    getParent().goPrintCodeFragment()
                }, {
                    getParent().showDialogChoosePrintCode()
                })
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * setText fires the text watcher, so loading text here also posts EditTempPrint and refreshes
     * the suggestion filter.
     */
    override fun setTextTemp(content: String) {
        requireView().findViewById<EditText>(R.id.tvTempInput).setText(content)
    }

    override fun displayProgressDialog(isShow: Boolean) {
        getParent().displayProgressDialog(isShow)
    }

    override fun showMessageCheckInternet() {
        getParent().showMessageCheckInternet()
    }

    private fun showMenuDefaultModel(view: View) {
        getParent().hideSoftKeyboard()
        val iconHtml = PowerMenuItem(getString(R.string.mau_tem_co_dau))
        val iconText = PowerMenuItem(getString(R.string.mau_tem_khong_dau))
        val divider = ColorDrawable(
            ContextCompat.getColor(getBaseActivity(), R.color.mdtp_light_gray)
        )
        PowerMenu.Builder(getBaseActivity())
            .setMenuRadius(16f)
            .apply {
                ResourcesCompat.getFont(getBaseActivity(), R.font.montserrat_bold)?.let { setTextTypeface(it) }
            }
            .setTextSize(14)
            .setWidth(600)
            .addItem(iconHtml)
            .addItem(iconText)
            .setDivider(divider)
            .setBackgroundAlpha(0.2f).setDividerHeight(1)
            .setAutoDismiss(true).setAnimation(MenuAnimation.NONE)
            .setOnMenuItemClickListener(object : OnMenuItemClickListener<PowerMenuItem> {
                override fun onItemClick(position: Int, item: PowerMenuItem) {
                    // The first item maps to refresh(true) and the second to refresh(false).
                    presenter.refresh(position == 0)
                }
            }).build().showAsAnchorLeftBottom(view)
    }

    // Reads back from the cursor to the nearest '{' on the same line and returns the partial code typed after it.
    private fun filterPrintCode(): String? {
        // Points at the character just before the caret. With the caret at 0 this is -1, the start
        // check below fails, and null is returned.
        var posCurrent = requireView().findViewById<EditText>(R.id.tvTempInput).selectionStart - 1
        try {
            val line = requireView().findViewById<EditText>(R.id.tvTempInput).layout.getLineForOffset(posCurrent)
            val start = requireView().findViewById<EditText>(R.id.tvTempInput).layout.getLineStart(line)
            var code = ""
            if (posCurrent >= start) {
                var index = posCurrent
                while (true) {
                    // Example: a line "ab {NgA" with the caret at 7 reads A, g and N, then '{' at
                    // 3. posPasteStart becomes 3, and "NgA" is returned after reversal.
                    val value = requireView().findViewById<EditText>(R.id.tvTempInput).text[index].toString()
                    // A space or '}' met before any '{' means the caret is not inside an open
                    // placeholder, so the result is null.
                    if (value != " " && value != "}") {
                        if (value == "{") {
                            posPasteStart = index
                            return code.reversed()
                        }
                        code += value
                        // Stops at the line start. Reaching it without finding '{' falls through
                        // to the null return.
                        if (index != start) index--
                        else break
                    } else return null
                }
            }
        } catch (e: Exception) {
            // Exceptions, such as one from a layout that is not ready yet, are logged and treated
            // as no match.
            e.printStackTrace()
        }
        return null
    }

    private fun handlePrintCodeFilter() {
        var listCode: List<PrintCode> = emptyList()
        val codeFilter = filterPrintCode()
        // Null and empty both hide the list. Empty happens when the caret sits right after '{'.
        if (codeFilter != null && codeFilter != "") {
            // Case-insensitive substring match against the parent presenter's full code list,
            // using the default locale.
            listCode =
                getParent().presenter.listPrintCode.filter { printCode: PrintCode ->
                    printCode.code.lowercase(Locale.getDefault()).contains(
                        codeFilter.lowercase(Locale.getDefault())
                    )
                }
            if (listCode.isNotEmpty()) {
                requireView().findViewById<BaseRecycleView>(R.id.recycleListFilter).visibility =
                    View.VISIBLE
                adapterFilter.setList(listCode.toMutableList())
            } else requireView().findViewById<BaseRecycleView>(R.id.recycleListFilter).visibility =
                View.GONE
        } else requireView().findViewById<BaseRecycleView>(R.id.recycleListFilter).visibility =
            View.GONE
    }


    // After a code is inserted, removes the remaining characters of the old code up to the next '}' on the line.
    private fun deleteTextAfterReplace() {
        val posCurrent = requireView().findViewById<EditText>(R.id.tvTempInput).selectionStart
        try {

            val line = requireView().findViewById<EditText>(R.id.tvTempInput).layout.getLineForOffset(posCurrent)
            // Last offset on the caret's line. A caret beyond it, for example at the very end of
            // the text, returns without any change.
            val end = requireView().findViewById<EditText>(R.id.tvTempInput).layout.getLineEnd(line) - 1
            var index = -1
            if (posCurrent <= end) {
                // The labelled run lets the '}' case skip the reset below. So index stays set only
                // when a '}' is found before any '{' and before the line end.
                kotlin.run breaking@{
                    index = posCurrent
                    while (true) {
                        val value =
                            requireView().findViewById<EditText>(R.id.tvTempInput).text[index].toString()
                        // Another '{' means the text ahead belongs to a different placeholder, so
                        // nothing is deleted.
                        if (value == "{") break
                        else if (value == "}") return@breaking
                        if (index != end) index++
                        else break
                    }
                    index = -1
                }

            } else return
            // Example: for "{OrderCode}erId}" with the caret right after the inserted '}' at 11,
            // the scan finds '}' at 15 and deletes offsets 11 to 15, leaving "{OrderCode}".
            if (index != -1) requireView().findViewById<EditText>(R.id.tvTempInput).text.delete(
                posCurrent,
                index + 1
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
