package vn.lordarel.cashiers.ui.partner.fragment.detail

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.util.Date
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.data.model.PartnerGroup
import vn.lordarel.cashiers.ui.partner.PartnerActivity
import vn.lordarel.cashiers.util.extension.convertTimeZoneToDateTime
import vn.lordarel.cashiers.util.extension.convertToStringDateFormat
import vn.lordarel.cashiers.util.extension.convertToTimeZone
import vn.lordarel.cashiers.util.extension.convertUTF8ToLatin
import vn.lordarel.cashiers.util.extension.getMessageError
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * A customer's form, new (id 0) or chosen in the list at mPosition: name, phone, e-mail, address,
 * birthday, city and groups; save, delete, add a group, print the customer's card.
 */
class PartnerDetailFragment : BaseFragment(), PartnerDetailContract.View {
    @Inject
    lateinit var presenter: PartnerDetailPresenter

    var mPartner = Partner()
    var mPosition = 0
    /** Opened to choose the customer of an order: a saved customer goes back to it. */
    var fromRestaurant = false
    var mCompareDebt = 0.0
    var mComparePoint = 0
    var dateOfBirth: Date? = null
    var defaultCity = 0
    var cityChoose: String? = null
    private val isClick = Ref.BooleanRef()

    val bus: EventBus
        get() = baseActivity.bus

    override fun createVariableStart(bundle: Bundle) {
        mPartner = bundle.getSerializable(BUNDLE_PARTNER) as? Partner ?: Partner()
        mPosition = bundle.getInt(BUNDLE_POSITION)
        fromRestaurant = bundle.getBoolean(BUNDLE_FROM_RESTAURANT)
        mComparePoint = mPartner.point.toInt()
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        baseActivity.activityComponent.inject(this)
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_partner_detail, container, false)
    }

    private fun edit(id: Int) = requireView().findViewById<EditText>(id)

    private fun text(id: Int) = edit(id).text.toString().trim()

    override fun createVariableView(view: View, savedInstanceState: Bundle?) {
        presenter.initData(mPartner) {
            edit(R.id.edtName).setText(it.name)
            edit(R.id.edtPhone).setText(it.phone)
            edit(R.id.edtEmail).setText(it.email)
            edit(R.id.edtAddress).setText(it.address)
            dateOfBirth = it.dateOfBirth?.convertTimeZoneToDateTime()
            view.findViewById<Button>(R.id.btnBirthday).text = dateOfBirth?.convertToStringDateFormat()
            val cities = cities()
            defaultCity = cities.indices.firstOrNull { i ->
                i > 0 && (if (i == 4) "HAIPHONG" else cities[i].convertUTF8ToLatin().uppercase()) == it.province
            } ?: 0
            if (defaultCity > 0) view.findViewById<Button>(R.id.btnCity).text = cities[defaultCity]
        }
        view.findViewById<View>(R.id.btnSave).setOnClickListener(SaveClickListener(this, isClick))
        view.findViewById<View>(R.id.btnBirthday).setOnClickListener(BirthdayClickListener(this))
        view.findViewById<View>(R.id.btnCity).setOnClickListener(CityClickListener(this))
        view.findViewById<View>(R.id.btnGroup).setOnClickListener(GroupClickListener(this))
        view.findViewById<View>(R.id.btnAddGroup).setOnClickListener { showDialogAddGroup() }
        view.findViewById<View>(R.id.btnDelete).setOnClickListener { showDialogDelete() }
        view.findViewById<View>(R.id.btnPrint).setOnClickListener { presenter.printCodePartner(mPartner) }
        displayUITypeAction()
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
        presenter.getPartnerGroup()
    }

    override fun createVariableReload(bundle: Bundle) {
    }

    private fun cities() = resources.getStringArray(R.array.cities).toList()

    fun showDialogCity(defaultCity: Int, action: (city: String, position: Int) -> Unit) {
        baseActivity.showDialogSingleChoice(getString(R.string.tinh_thanh), cities(), defaultCity, true, getString(R.string.chon)) { i, city ->
            action(city, i)
        }
    }

    /** Asks the new group's name and adds it on the server. */
    private fun showDialogAddGroup() {
        val name = EditText(requireContext())
        AlertDialog.Builder(requireContext()).setTitle(R.string.them_nhom).setView(name)
            .setPositiveButton(R.string.luu) { _, _ ->
                val group = PartnerGroup(name = name.text.toString().trim())
                presenter.addNewPartnerGroup(group, AddGroupPartnerCallback(this, group))
            }.show()
    }

    /** The question stays until the customer is deleted. */
    private fun showDialogDelete() {
        val dialog = AlertDialog.Builder(requireContext()).setMessage(R.string.ban_co_chac_muon_xoa)
            .setPositiveButton(R.string.xoa, null).setNegativeButton(R.string.huy, null).show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            presenter.deletePartner(mPartner, DeleteConfirmCallback(this, dialog))
        }
    }

    fun checkName(): Boolean = text(R.id.edtName).isNotEmpty().also {
        edit(R.id.edtName).error = if (it) null else getString(R.string.vui_long_nhap_ffs, getString(R.string.ten_khach_hang))
    }

    fun checkEmail(): Boolean = text(R.id.edtEmail).let { it.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(it).matches() }.also {
        edit(R.id.edtEmail).error = if (it) null else getString(R.string.email_khong_hop_le)
    }

    override fun showErrorMessage(error: Throwable?) {
        isClick.element = false
        baseActivity.showToast(error?.getMessageError(requireContext()) ?: getString(R.string.loi_xu_ly_yeu_cau), false, 1)
    }

    /** Delete and print are for a saved customer; the group button shows the chosen groups. */
    override fun displayUITypeAction() {
        val view = view ?: return
        view.findViewById<View>(R.id.btnDelete).visibility = if (mPartner.id > 0) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.btnPrint).visibility = if (mPartner.id > 0) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.btnGroup).text = presenter.groupChooseds.joinToString(", ") { presenter.partnerGroups[it].name }
    }

    override fun getParent(): PartnerActivity? = activity as? PartnerActivity

    /** Closes the form, then runs the action. */
    override fun handlerDoneAction(actionDone: () -> Unit) {
        parentFragmentManager.beginTransaction().remove(this).commit()
        actionDone()
    }

    override fun handlerPartnerBeforeSend() {
        presenter.partnerOnline?.apply {
            name = text(R.id.edtName)
            phone = text(R.id.edtPhone)
            email = text(R.id.edtEmail)
            address = text(R.id.edtAddress)
            dateOfBirth = this@PartnerDetailFragment.dateOfBirth?.convertToTimeZone()
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    companion object {
        const val BUNDLE_PARTNER = "bundle_partner"
        const val BUNDLE_POSITION = "bundle_position"
        const val BUNDLE_FROM_RESTAURANT = "bundle_from_restaurant"
    }
}
