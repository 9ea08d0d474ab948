package vn.lordarel.cashierspos365.injection.module

import android.content.Context
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import org.greenrobot.eventbus.EventBus
import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashierspos365.injection.ApplicationContext

@Module
class ApplicationModule(private val application: CashierApplication) {
    @Provides
    @ApplicationContext
    fun provideContext(): Context = application

    /**
     * One bus for the whole app, so posts reach every screen that registered.
     */
    @Provides
    @Singleton
    fun provideEventBus(): EventBus = EventBus.builder().build()
}
