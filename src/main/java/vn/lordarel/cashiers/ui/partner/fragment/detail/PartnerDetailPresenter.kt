package vn.lordarel.cashiers.ui.partner.fragment.detail

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.PrintService
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.data.model.PartnerGroup
import vn.lordarel.cashiers.data.model.PartnerOnline

class PartnerDetailPresenter @Inject constructor(
    private val dataManager: DataManager,
    private val preferencesHelper: PreferencesHelper,
    private val printService: PrintService
) : PartnerDetailContract.Presenter() {
    private val mDisposables = CompositeDisposable()

    /** The customer as the screen edits it. */
    var partnerOnline: PartnerOnline? = null

    /** The customer groups; groupChooseds holds the positions of the chosen ones. */
    var partnerGroups: MutableList<PartnerGroup> = mutableListOf()
    var groupChooseds: MutableList<Int> = mutableListOf()

    /** True while a save or a delete runs. */
    var onProgress = false

    /** Runs the request (busy: as a save), then action on the main thread; a failure goes to the screen. */
    private fun <T : Any> send(request: Observable<T>, busy: Boolean = true, action: (T) -> Unit) {
        if (busy) onProgress = true
        mDisposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doFinally { if (busy) onProgress = false }
            .subscribeBy(onError = { view?.showErrorMessage(it) }, onNext = action))
    }

    override fun getPartnerGroup() {
        send(dataManager.getPartnerGroup(1), false) { groups ->
            // A group added while these were asked for stays offered.
            partnerGroups = (groups + partnerGroups.filter { added -> groups.none { it.id == added.id } }).toMutableList()
            val chosen = partnerOnline?.selectedPartnerGroups.orEmpty()
            groupChooseds = partnerGroups.indices.filter { partnerGroups[it].id in chosen }.toMutableList()
            view?.displayUITypeAction()
        }
    }

    override fun insertOrUpdatePartner(partner: PartnerOnline, compareDebt: Double, comparePoint: Int, doAction: (Partner) -> Unit) {
        send(dataManager.insertOrUpdatePartner(partner, compareDebt, comparePoint), true, doAction)
    }

    override fun deletePartner(partner: Partner, doAction: (Boolean) -> Unit) {
        send(dataManager.deletePartner(partner.id).toSingleDefault(true).toObservable(), true, doAction)
    }

    override fun initData(partner: Partner?, doAction: (PartnerOnline) -> Unit) {
        val p = partner ?: Partner()
        val groups = p.partnerGroupMembers.takeIf { it.isNotEmpty() }
        partnerOnline = PartnerOnline(p.id, p.name, p.phone, p.email, p.address, p.province, p.dateOfBirth,
            groups, groups?.map { it.groupId }).also(doAction)
    }

    override fun addNewPartnerGroup(partnerGroup: PartnerGroup, doAction: (PartnerGroup) -> Unit) {
        send(dataManager.addPartnerGroup(partnerGroup), true, doAction)
    }

    /** Prints the customer's card (name, code and its barcode) through the print queue. */
    override fun printCodePartner(partner: Partner?) {
        partner ?: return
        printService.startActionPrintCashier(PrintService.getHtmlPrintCustomer(preferencesHelper, partner, CUSTOMER_CARD))
    }

    override fun detachView() {
        mDisposables.clear()
        super.detachView()
    }

    companion object {
        const val CUSTOMER_CARD = "<!DOCTYPE html><div style=\"text-align:center\"><b>{Ten_Cua_Hang}</b><br>{Ten_Khach_Hang}<br>" +
            "{Dien_Thoai_Khach_Hang}<br><img src=\"{IMAGE_PLACEHOLDER}\"><br>{Ma_Khach_Hang}</div>"
    }
}
