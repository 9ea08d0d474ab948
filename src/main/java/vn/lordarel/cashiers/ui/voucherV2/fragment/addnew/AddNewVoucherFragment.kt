package vn.lordarel.cashiers.ui.voucherV2.fragment.addnew

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.util.Calendar
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.VoucherPostServer
import vn.lordarel.cashiers.ui.voucherV2.VoucherSettingV2Activity
import vn.lordarel.cashiers.util.extension.convertTextDecimalToDouble
import vn.lordarel.cashiers.util.extension.convertToStringDateFormat
import vn.lordarel.cashiers.util.extension.convertToTimeZone
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * The form for a new voucher: code, value, whether it is a percentage, and an expiry day picked
 * from a calendar (none when left empty). Save checks and posts it (AddNewVoucherClickListener).
 */
class AddNewVoucherFragment : BaseFragment(), AddNewVoucherContract.View {
    @Inject
    lateinit var presenter: AddNewVoucherPresenter

    override val parent: VoucherSettingV2Activity
        get() = baseActivity as VoucherSettingV2Activity

    /** Server text of the end of the picked day; "" while none is picked. */
    private var mExpiryDate = ""

    /** What the form holds now. */
    val voucherPostServer: VoucherPostServer
        get() = VoucherPostServer(
            code = requireView().findViewById<EditText>(R.id.edtCodeVoucherV2).text.toString().trim(),
            value = requireView().findViewById<EditText>(R.id.edtValueVoucherV2).text.toString().convertTextDecimalToDouble(),
            isPercent = requireView().findViewById<CheckBox>(R.id.cbPercentVoucherV2).isChecked,
            expiryDate = mExpiryDate
        )

    override fun createVariableStart(bundle: Bundle) {
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        baseActivity.activityComponent.inject(this)
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_add_new_voucher, container, false)
    }

    override fun createVariableView(view: View?, savedInstanceState: Bundle?) {
        val tvExpiryDate = requireView().findViewById<TextView>(R.id.tvExpiryDateVoucherV2)
        tvExpiryDate.setOnClickListener {
            val today = Calendar.getInstance()
            DatePickerDialog(requireContext(), { _, year, month, day ->
                // The voucher is good until the end of the picked day.
                val end = Calendar.getInstance().apply { set(year, month, day, 23, 59, 59) }.time
                mExpiryDate = end.convertToTimeZone()
                tvExpiryDate.text = end.convertToStringDateFormat()
            }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show()
        }
        requireView().findViewById<View>(R.id.btnSaveVoucherV2).setOnClickListener(AddNewVoucherClickListener(this))
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
    }

    override fun createVariableReload(bundle: Bundle) {
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
