/*
 * Takes the template text from the fragment's arguments and hands it to TempShowPresenter. The
 * presenter calls back with the label size (showTempSizeDefault, setTempSize) and the rendered
 * preview: showTempHtml, or clearAllview followed by showTempOld for each parsed line. dotScale is
 * set in showTempSizeDefault and read in showTempOld, so the size must arrive before old-style
 * lines are placed. Edits come as EditTempPrint bus events on the main thread while the view
 * exists, and the presenter stays attached from setLayout until onDestroy.
 */
package vn.lordarel.cashiers.ui.edit.temp.show

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.model.TempObject
import vn.lordarel.cashiers.ui.edit.temp.TempActivity
import vn.lordarel.cashiers.ui.edit.temp.TempPresenter
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * The label's preview: its size, the sample order line drawn through the template (an HTML one in
 * a WebView, one in printer commands as its TEXT lines), save and test print. It follows the
 * editor's changes while both are shown.
 */
class TempShowFragment : BaseFragment(), TempShowContract.View {

    @Inject
    lateinit var presenter: TempShowPresenter

    @Inject
    lateinit var bus: EventBus

    private var content = ""

    /** Preview pixels per printer dot. */
    private var dotScale = 1f

    override fun createVariableStart(bundle: Bundle) {
        // A missing argument gives an empty template rather than null.
        content = bundle.getString("bundle_temp_print_format", "")
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        getBaseActivity().getActivityComponent().inject(this)
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_temp_show, container, false)
    }

    override fun createVariableView(view: View?, savedInstanceState: Bundle?) {
        presenter.setTempDimension()
        // The size is asked for first, because showTempOld relies on the dotScale that
        // showTempSizeDefault sets.
        presenter.content = content
        presenter.getDataPrintDemo(getParent())
        // Save sends presenter.content, which edit events keep current, not the text first passed
        // in.
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener { presenter.saveFormatTemp(presenter.content) }
        requireView().findViewById<Button>(R.id.btnPrintTest).setOnClickListener { presenter.printTest() }
        // Registered only once the presenter holds its content. onDestroyView unregisters it, so
        // no event reaches a fragment whose view is gone, where requireView would throw.
        bus.register(this)
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
    }

    override fun createVariableReload(bundle: Bundle) {
    }

    override fun onDestroyView() {
        bus.unregister(this)
        super.onDestroyView()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEditTempPrint(event: BusEvent.EditTempPrint) {
        // Stored before the redraw, so a later save or test print uses the latest edit.
        presenter.content = event.content
        presenter.transformTemp(event.content)
    }

    override fun showTempSizeDefault(width: Int, height: Int, ratio: Double) {
        // Screen pixels per printer dot: a 48 mm wide label is 384 dots, so a 576 px preview gives
        // 576 / 384 = 1.5.
        dotScale = width / (presenter.widthTemp * DOTS_PER_MM)
        requireView().findViewById<TextView>(R.id.tvTempSize).text =
            getString(R.string.kich_thuoc_tem, presenter.widthTemp, presenter.heightTemp)
        // setInitialScale takes a whole percent, so a ratio of 150.7 becomes 150.
        requireView().findViewById<WebView>(R.id.webTemp).setInitialScale(ratio.toInt())
        setTempSize(width, height)
    }

    override fun setTempSize(width: Int, height: Int) {
        val layoutTemp = requireView().findViewById<View>(R.id.layoutTemp)
        // Assigning layoutParams again, not only changing its fields, makes the view lay itself
        // out anew.
        layoutTemp.layoutParams = layoutTemp.layoutParams.apply {
            this.width = width
            this.height = height
        }
    }

    override fun showTempHtml(html: String) {
        requireView().findViewById<View>(R.id.layoutTempOld).visibility = View.GONE
        requireView().findViewById<WebView>(R.id.webTemp).run {
            visibility = View.VISIBLE
            loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }

    override fun clearAllview() {
        // Runs before the lines are added again, so a redraw does not stack text on the old
        // preview.
        requireView().findViewById<FrameLayout>(R.id.layoutTempOld).removeAllViews()
    }

    override fun showTempOld(tempObject: TempObject) {
        // what the parser gives for a line that is no TEXT command
        if (tempObject == TempObject("ERROR")) return
        requireView().findViewById<View>(R.id.webTemp).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.layoutTempOld).run {
            visibility = View.VISIBLE
            addView(TextView(context).apply {
                text = tempObject.text
                // Font 1 is 12 dots high and any other font is 20; at dotScale 1.5 that is 18 px
                // or 30 px.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, (if (tempObject.font == "1") 12 else 20) * dotScale)
                // Dot positions become pixels the same way, so x = 80 dots is 120 px at 1.5.
                x = tempObject.x * dotScale
                y = tempObject.y * dotScale
            })
        }
    }

    /**
     * Only a TempActivity may host this fragment; any other activity fails this cast.
     */
    override fun getParent(): TempActivity = getBaseActivity() as TempActivity

    override fun getParentPresenter(): TempPresenter? = getParent().presenter

    override fun saveOffline() {
        getBaseActivity().preferencesHelper.putTempPrint(presenter.content)
        getParent().showToast(R.string.da_luu_mau_tem, false, 2)
    }

    override fun displayProgressDialog(isShow: Boolean) {
        getParent().displayProgressDialog(isShow)
    }

    companion object {
        /** Label printers print 8 dots a mm (203 dpi). */
        private const val DOTS_PER_MM = 8f
    }
}
