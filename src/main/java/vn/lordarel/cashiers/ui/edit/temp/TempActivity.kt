/*
 * Runs the label template setup screen. On first creation it opens the input fragment, saves a
 * default template to preferences if none is stored, and may open the preview fragment with the
 * saved template. The injected presenter is attached in createLayout and detached in onDestroy.
 * createVariableView asks the presenter to load print codes, which later fill a searchable dialog
 * where tapping a code copies it to the clipboard. Fragments are placed with displayFragment or
 * displayMultiFragment, depending on which of the two lambdas handlerMultiUIwh960 runs.
 */
package vn.lordarel.cashiers.ui.edit.temp

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.edit.temp.adapter.TempPrintCodeAdapter
import vn.lordarel.cashiers.ui.edit.temp.input.TempInputFragment
import vn.lordarel.cashiers.ui.edit.temp.printcode.TempPrintCodeFragment
import vn.lordarel.cashiers.ui.edit.temp.show.TempShowFragment
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

class TempActivity : BaseActivity(), TempContract.View {

    @Inject
    lateinit var presenter: TempPresenter

    /**
     * Lateinit and assigned only in showDialogChoosePrintCode, where a new adapter is built each
     * time the dialog opens; reading it before the first dialog throws.
     */
    private lateinit var adapterPrintCode: TempPrintCodeAdapter


    override fun createLayout() {
        // Injection must come before attachView, because presenter is a lateinit field that only
        // this call fills.
        activityComponent.inject(this)
        presenter.attachView(this)
        setContentView(R.layout.activity_temp)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
        // A null bundle means first creation; on recreation the fragment manager restores the
        // existing fragments, so adding them again would duplicate them.
        if (savedInstanceState == null) {
            goTempInputFragment()
            if (preferencesHelper.tempPrint.isEmpty()) {
                // Default label template used until the user saves one
                val tempPrint = "COUNTRY 061\nDIRECTION 1\nREFERENCE 10,0\nCLS\nTEXT 10,10,\"{Text_Size}\",0,1,1,\"{Ten_Cua_Hang}\"\nTEXT 0,25,\"{Text_Size}\",0,1,1,\"------------------------------\"\nTEXT 10,45,\"{Text_Size}\",0,1,1,\"{Product_Name}\"\nTEXT 10,70,\"{Text_Size}\",0,1,1,\"{Product_Name_Downline}\"\nTEXT 10,95,\"1\",0,1,1,\"{Product_Topping}\"\nTEXT 10,{Height_FOOTER_60},\"{Text_Size}\",0,1,1,\"{Product_Price}[{Table_Infor}] {Card_Number}\"\nTEXT 10,{Height_FOOTER_35},\"1\",0,1,1,\"[{Number_Invoice}]          Time: {Current_Time}\"\nPRINT 1,1\nCLS\nEND\n        "
                // Saved before the preview below reads preferencesHelper.tempPrint, so the first
                // run previews this default.
                preferencesHelper.putTempPrint(tempPrint)
            }

            // Only the first branch opens the preview here; the second leaves the screen showing
            // just the input fragment.
            handlerMultiUIwh960(
                { goTempShowFragment(preferencesHelper.tempPrint) },
                { })
        }
    }

    override fun createVariableNormal() {

    }

    override fun createVariableView() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
        displayIconHomeActionbar()
        setTitleActionBar(getString(R.string.thiet_lap_mau_tem))
        // The loaded codes end up in presenter.listPrintCode, which showDialogChoosePrintCode
        // reads when the dialog opens.
        presenter.getDataPrintCode(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home arrow enabled by displayIconHomeActionbar acts as back navigation.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun goTempInputFragment() {
        val bundle = Bundle()
        handlerMultiUIwh960(
            {
                displayFragment(
                    R.id.layoutFragmentOverAll,
                    TempInputFragment::class.java.canonicalName!!,
                    bundle
                )
            },
            {
                displayMultiFragment(
                    R.id.layoutFragmentOverAll,
                    TempInputFragment::class.java.canonicalName!!,
                    "",
                    bundle
                )
            })

    }

    override fun goTempShowFragment(content: String) {
        val bundle = Bundle()
        // Any fragment reading the template must use this same key string.
        bundle.putString("bundle_temp_print_format", content)
        handlerMultiUIwh960(
            {
                // This branch puts the preview in layoutFragmentDetail, beside the input
                // container. The other branch uses layoutFragmentOverAll and also passes the input
                // fragment's name.
                displayFragment(
                    R.id.layoutFragmentDetail,
                    TempShowFragment::class.java.canonicalName!!,
                    bundle
                )
            },
            {
                displayMultiFragment(
                    R.id.layoutFragmentOverAll,
                    TempShowFragment::class.java.canonicalName!!,
                    TempInputFragment::class.java.canonicalName!!,
                    bundle
                )
            })
    }

    override fun displayProgressDialog(isShow: Boolean) {
        if (isShow) showDialogProgressCircle(R.string.thiet_lap_du_lieu, R.string.vui_long_doi_ffEl)
        else dismissDialog()
    }

    override fun goPrintCodeFragment() {
        val bundle = Bundle()
        val layoutFragmentPrintCode = findViewById<FrameLayout>(R.id.layoutFragmentPrintCode)
        // The container is made visible before the fragment is added. hidePrintCodeFragment only
        // hides it again and does not remove the fragment.
        layoutFragmentPrintCode.visibility = FrameLayout.VISIBLE
        displayFragment(
            R.id.layoutFragmentPrintCode,
            TempPrintCodeFragment::class.java.canonicalName!!,
            bundle
        )
    }

    override fun hidePrintCodeFragment() {
        val layoutFragmentPrintCode = findViewById<FrameLayout>(R.id.layoutFragmentPrintCode)
        layoutFragmentPrintCode.visibility = FrameLayout.GONE
    }

    override fun showDialogChoosePrintCode() {
        // Closes any dialog already open, such as the progress circle, before materialDialog is
        // replaced.
        dismissDialog()
        val dialog = MaterialDialog(this).customView(
            R.layout.partial_choose_print_code,
            noVerticalPadding = true
        ).cornerRadius(16f)

        val recycleList = dialog.view.findViewById<BaseRecycleView>(R.id.recycleList)
        val btnClose = dialog.view.findViewById<View>(R.id.btnClose)
        val etSearchProduct = dialog.view.findViewById<SearchView>(R.id.etSearchProduct)

        // A tap copies the code as plain text labelled "text" and then closes the dialog.
        adapterPrintCode = TempPrintCodeAdapter(this).listener { printCode ->
            val clipboard: ClipboardManager =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip: ClipData = ClipData.newPlainText("text", printCode.code)
            clipboard.setPrimaryClip(clip)

            this.dismissDialog()
        }

        // toMutableList gives the adapter its own copy, so clearing it during a search leaves
        // presenter.listPrintCode intact.
        adapterPrintCode.setList(presenter.listPrintCode.toMutableList())

        recycleList.apply {
            adapter = adapterPrintCode
            initLinearLayoutManager(LinearLayoutManager.HORIZONTAL, false)
        }

        // Safe calls, since findViewById returns null if the layout lacks these views.
        etSearchProduct?.run {
            setOnClickListener { onActionViewExpanded() }
            presenter.filterDataPrintCode(this, this@TempActivity) {
                // Each filter result replaces the whole list: clearAll first, then setList with
                // the new matches.
                adapterPrintCode.clearAll()
                adapterPrintCode.setList(it.toMutableList())
            }
        }

        btnClose?.setOnClickListener { this.dismissDialog() }

        // Stored in materialDialog so dismissDialog can close it later.
        materialDialog = dialog
        materialDialog?.show()
    }

}
