package vn.lordarel.cashierspos365.injection.component

import dagger.Component
import javax.inject.Singleton
import org.greenrobot.eventbus.EventBus
import vn.lordarel.cashierspos365.injection.module.ActivityModule
import vn.lordarel.cashierspos365.injection.module.ApplicationModule

@Singleton
@Component(modules = [ApplicationModule::class])
interface ApplicationComponent {
    fun eventBus(): EventBus

    fun activityComponent(module: ActivityModule): ActivityComponent
}
