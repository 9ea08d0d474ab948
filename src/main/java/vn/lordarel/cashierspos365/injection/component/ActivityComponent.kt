package vn.lordarel.cashierspos365.injection.component

import dagger.Subcomponent
import vn.lordarel.cashiers.ui.kitchen.KitchenActivity
import vn.lordarel.cashiers.ui.kitchen.fragment.KitchenDetailFragment
import vn.lordarel.cashiers.ui.login.LoginActivity
import vn.lordarel.cashiers.ui.main.MainActivity
import vn.lordarel.cashiers.ui.restaurantV2.RestaurantV2Activity
import vn.lordarel.cashierspos365.injection.ConfigPersistent
import vn.lordarel.cashierspos365.injection.module.ActivityModule

@ConfigPersistent
@Subcomponent(modules = [ActivityModule::class])
interface ActivityComponent {
    fun inject(activity: LoginActivity)

    fun inject(activity: MainActivity)

    fun inject(activity: KitchenActivity)

    fun inject(fragment: KitchenDetailFragment)

    fun inject(activity: RestaurantV2Activity)
}
