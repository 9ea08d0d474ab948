/*
 * Shows the print codes for TempActivity in a horizontal list and copies a tapped code to the
 * clipboard. The search box sends queries through the presenter, and the filtered results replace
 * the list. The presenter attaches in setLayout and detaches in onDestroy. The close button asks
 * the activity to hide this fragment.
 */
package vn.lordarel.cashiers.ui.edit.temp.printcode

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.PrintCode
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleView
import vn.lordarel.cashiers.ui.edit.temp.TempActivity
import vn.lordarel.cashiers.ui.edit.temp.adapter.TempPrintCodeAdapter
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

class TempPrintCodeFragment : BaseFragment(), TempPrintCodeContract.View {

    @Inject
    lateinit var adapterPrintCode: TempPrintCodeAdapter

    @Inject
    lateinit var presenter: TempPrintCodePresenter

    override fun setLayout(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Injection must run before attachView, because presenter and adapterPrintCode are
        // lateinit and would throw if read earlier.
        baseActivity.activityComponent.inject(this)
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_print_code, container, false)
    }

    override fun createVariableStart(bundle: Bundle) {

    }

    override fun createVariableView(view: View?, savedInstanceState: Bundle?) {
        // Starts loading before the adapter is attached. The data arrives later through
        // showDataPrintCode.
        presenter.getDataPrintCode(parent)
        requireView().findViewById<BaseRecycleView>(R.id.recycleList)
            .setAdapter(adapterPrintCode.listener {
                // Copy the tapped print code to the clipboard
                val clipboard = parent.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies only the code text under the label "text". Any earlier clipboard contents
                // are replaced.
                val clip = ClipData.newPlainText("text", it.code)
                clipboard.setPrimaryClip(clip)
            })
        requireView().findViewById<BaseRecycleView>(R.id.recycleList)
            .initLinearLayoutManager(LinearLayoutManager.HORIZONTAL, false)
        // With the safe call, if the layout has no search view, filtering is simply not set up.
        requireView().findViewById<SearchView>(R.id.etSearchProduct)?.let {
            it.setOnClickListener { view ->
                (view as SearchView).onActionViewExpanded()
            }
            // Each filter result clears the adapter first, so the list shows only the matches.
            presenter.filterDataPrintCode(it, this.parent) { ls ->
                adapterPrintCode.clearAll()
                adapterPrintCode.setList(ls.toMutableList())
            }
        }
        requireView().findViewById<TextView>(R.id.tvClose).setOnClickListener {
            this.parent.hidePrintCodeFragment()
        }
    }

    override fun createVariableReload(bundle: Bundle) {

    }

    /**
     * Unlike the search callback, this does not call clearAll first.
     */
    override fun showDataPrintCode(list: List<PrintCode>) {
        adapterPrintCode.setList(list.toMutableList())
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    /**
     * The cast throws if the fragment is hosted by any activity other than TempActivity.
     */
    private val parent get() = (baseActivity as TempActivity)

    override fun createVariableNormal(savedInstanceState: Bundle?) {

    }
}
