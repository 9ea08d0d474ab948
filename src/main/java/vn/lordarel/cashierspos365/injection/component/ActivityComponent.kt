package vn.lordarel.cashierspos365.injection.component

import dagger.Subcomponent
import vn.lordarel.cashierspos365.injection.ConfigPersistent
import vn.lordarel.cashierspos365.injection.module.ActivityModule

@ConfigPersistent
@Subcomponent(modules = [ActivityModule::class])
interface ActivityComponent
