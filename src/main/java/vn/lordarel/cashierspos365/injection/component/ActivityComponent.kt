/*
 * Dagger subcomponent for activity-level injection. Each inject method fills the @Inject fields of
 * one activity or fragment class from ActivityModule and the parent graph. Objects scoped
 * @ConfigPersistent live as long as one component instance. Fragments such as
 * VoucherSettingListV2Fragment and AddNewVoucherFragment call inject through their activity's
 * activityComponent, so their scoped presenters come from that activity's component.
 */
package vn.lordarel.cashierspos365.injection.component

import dagger.Subcomponent
import vn.lordarel.cashiers.ui.edit.temp.TempActivity
import vn.lordarel.cashiers.ui.edit.temp.input.TempInputFragment
import vn.lordarel.cashiers.ui.edit.temp.printcode.TempPrintCodeFragment
import vn.lordarel.cashiers.ui.edit.temp.show.TempShowFragment
import vn.lordarel.cashiers.ui.cashiersetting.CashierSettingActivity
import vn.lordarel.cashiers.ui.edit.orderstockeditv2.OrderStockEditActivity
import vn.lordarel.cashiers.ui.edit.combomenu.ComboMenuActivity
import vn.lordarel.cashiers.ui.edit.extra.ExtraEditActivity
import vn.lordarel.cashiers.ui.kitchen.KitchenActivity
import vn.lordarel.cashiers.ui.kitchen.fragment.KitchenDetailFragment
import vn.lordarel.cashiers.ui.login.LoginActivity
import vn.lordarel.cashiers.ui.main.MainActivity
import vn.lordarel.cashiers.ui.voucherV2.VoucherSettingV2Activity
import vn.lordarel.cashiers.ui.voucherV2.fragment.addnew.AddNewVoucherFragment
import vn.lordarel.cashiers.ui.voucherV2.fragment.list.VoucherSettingListV2Fragment
import vn.lordarel.cashiers.ui.setting.SettingActivity
import vn.lordarel.cashiers.ui.orderstockv2.OrderStockActivity
import vn.lordarel.cashiers.ui.orderstockv2.fragment.detail.OrderStockDetailFragment
import vn.lordarel.cashiers.ui.orderstockv2.fragment.overall.OrderStockListFragment
import vn.lordarel.cashiers.ui.restaurantV2.RestaurantV2Activity
import vn.lordarel.cashiers.ui.transformtable.TransformActivity
import vn.lordarel.cashiers.ui.grouptable.overall.GroupTableOverallFragment
import vn.lordarel.cashiers.ui.partner.PartnerActivity
import vn.lordarel.cashiers.ui.partner.fragment.detail.PartnerDetailFragment
import vn.lordarel.cashiers.ui.invoice.InvoiceActivity
import vn.lordarel.cashiers.ui.pay.PayActivity
import vn.lordarel.cashiers.ui.pay.fragment.additionalServices.AdditionalServicesFragment
import vn.lordarel.cashiers.ui.pay.fragment.detail.DetailPayFragment
import vn.lordarel.cashiers.ui.pay.fragment.payment.PaymentFragment
import vn.lordarel.cashiers.ui.searchv2.SearchActivityV2
import vn.lordarel.cashierspos365.injection.ConfigPersistent
import vn.lordarel.cashierspos365.injection.module.ActivityModule

@ConfigPersistent
@Subcomponent(modules = [ActivityModule::class])
interface ActivityComponent {
    /**
     * Dagger injects by the parameter's declared type, so passing a subclass fills only the fields
     * of the class named here.
     */
    fun inject(activity: LoginActivity)

    fun inject(activity: MainActivity)

    fun inject(activity: KitchenActivity)

    fun inject(fragment: KitchenDetailFragment)

    fun inject(activity: TempActivity)

    fun inject(fragment: TempInputFragment)

    fun inject(fragment: TempPrintCodeFragment)

    fun inject(fragment: TempShowFragment)

    fun inject(activity: VoucherSettingV2Activity)

    /**
     * Called from the list fragment's setLayout. The Activity that VoucherSettingAdapter's
     * constructor takes must be bound in this graph.
     */
    fun inject(fragment: VoucherSettingListV2Fragment)

    /**
     * The fragment's setLayout calls inject(this), which compiles only while this overload exists.
     */
    fun inject(fragment: AddNewVoucherFragment)

    fun inject(activity: CashierSettingActivity)

    fun inject(activity: SettingActivity)

    fun inject(activity: OrderStockActivity)

    fun inject(fragment: OrderStockListFragment)

    fun inject(fragment: OrderStockDetailFragment)

    fun inject(activity: OrderStockEditActivity)

    fun inject(activity: ExtraEditActivity)

    fun inject(activity: ComboMenuActivity)

    fun inject(activity: RestaurantV2Activity)

    fun inject(activity: TransformActivity)

    fun inject(fragment: GroupTableOverallFragment)

    fun inject(activity: PartnerActivity)

    fun inject(fragment: PartnerDetailFragment)

    fun inject(activity: PayActivity)

    fun inject(fragment: DetailPayFragment)

    fun inject(fragment: PaymentFragment)

    fun inject(fragment: AdditionalServicesFragment)

    fun inject(activity: InvoiceActivity)

    /**
     * A new screen that injects fields needs its own inject method here for its exact class.
     */
    fun inject(activity: SearchActivityV2)
}
