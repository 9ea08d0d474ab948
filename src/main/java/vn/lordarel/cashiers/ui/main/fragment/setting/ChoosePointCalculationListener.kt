package vn.lordarel.cashiers.ui.main.fragment.setting

import android.view.View
import android.widget.CheckBox
import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref
import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashiers.data.model.Session
import vn.lordarel.cashiers.data.model.Settings

/**
 * OK of the point calculation dialog: sends whether orders, then lines, with a discount earn no
 * points, one request after the other (ChoosePointCalculationConfirm, then ChoosePointCalculationResult).
 */
class ChoosePointCalculationListener internal constructor(internal val parent: SettingFragment, internal val cbExcludeOrderDiscount: CheckBox, internal val cbExcludeProductDiscount: CheckBox, internal val setting: Settings, internal val session: Session, internal val dialog: MaterialDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        val save = ChoosePointCalculationSave(this, Ref.BooleanRef().apply { element = true },
            SendInformationQRCode("ExcludeOrderDiscount", cbExcludeOrderDiscount.isChecked),
            SendInformationQRCode("ExcludeProductDiscount", cbExcludeProductDiscount.isChecked))
        parent.rootActivity.presenter.updateSingleFeatureConfiguration(save.sendExcludeOrderDiscount, ChoosePointCalculationConfirm(save))
    }
}

/**
 * One save of the point calculation: its requests, and whether all of them were accepted.
 */
class ChoosePointCalculationSave internal constructor(internal val parent: ChoosePointCalculationListener, internal val doneAll: Ref.BooleanRef, internal val sendExcludeOrderDiscount: SendInformationQRCode, internal val sendExcludeProductDiscount: SendInformationQRCode)

/**
 * Reply to the order discount request; sends the line discount one next.
 */
class ChoosePointCalculationConfirm internal constructor(internal val parent: ChoosePointCalculationSave) : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        if (isSuccess) {
            parent.parent.setting.excludeOrderDiscount = parent.sendExcludeOrderDiscount.value as Boolean
        } else {
            parent.doneAll.element = false
        }
        parent.parent.parent.rootActivity.presenter.updateSingleFeatureConfiguration(parent.sendExcludeProductDiscount, ChoosePointCalculationResult(this))
    }
}
