/*
 * Dagger's app-wide graph, built from ApplicationModule and scoped @Singleton so its singleton
 * bindings are created once and shared. It hands out the bus, preferences, data manager and print
 * service, fills @Inject members of objects made outside the graph, and creates per-screen
 * components.
 */
package vn.lordarel.cashierspos365.injection.component

import dagger.Component
import javax.inject.Singleton
import org.greenrobot.eventbus.EventBus
import vn.lordarel.cashiers.data.CashiersService
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.PrintService
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.remote.UnauthorisedInterceptor
import vn.lordarel.cashierspos365.injection.module.ActivityModule
import vn.lordarel.cashierspos365.injection.module.ApplicationModule

@Singleton
@Component(modules = [ApplicationModule::class])
interface ApplicationComponent {
    fun eventBus(): EventBus

    fun preferencesHelper(): PreferencesHelper

    fun dataManager(): DataManager

    fun printService(): PrintService

    fun inject(target: UnauthorisedInterceptor)

    fun inject(service: CashiersService)

    /**
     * Each call builds a new ActivityComponent bound to the given screen's module.
     */
    fun activityComponent(module: ActivityModule): ActivityComponent
}
