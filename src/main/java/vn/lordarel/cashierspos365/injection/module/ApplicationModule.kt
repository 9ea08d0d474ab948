/*
 * Supplies the app-level bindings: the application as the qualified Context, one shared EventBus,
 * and a Retrofit ServerApi whose OkHttp client sends every request through
 * UnauthorisedInterceptor. AppStore and CardTerminal resolve to AppStoreStandIn and
 * CardTerminalStandIn, which the graph must itself be able to supply.
 */
package vn.lordarel.cashierspos365.injection.module

import android.content.Context
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.data.constants.Pos365Constants
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.remote.AppStore
import vn.lordarel.cashiers.data.remote.CardTerminal
import vn.lordarel.cashiers.data.remote.ServerApi
import vn.lordarel.cashiers.data.remote.UnauthorisedInterceptor
import vn.lordarel.cashiers.stub.AppStoreStandIn
import vn.lordarel.cashiers.stub.CardTerminalStandIn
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

    @Provides
    @Singleton
    fun provideServerApi(preferencesHelper: PreferencesHelper): ServerApi {
        // The interceptor gets the application and the preferences helper at construction, not
        // through injection.
        val client = OkHttpClient.Builder()
            .addInterceptor(UnauthorisedInterceptor(application, preferencesHelper))
            .build()
        // Gson maps the JSON bodies, and the RxJava2 adapter lets ServerApi methods return Rx
        // types; the base URL comes from Pos365Constants.
        return Retrofit.Builder()
            .baseUrl(Pos365Constants.BASE_URL_API)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ServerApi::class.java)
    }

    /**
     * No scope, so how long the instance lives follows AppStoreStandIn's own binding.
     */
    @Provides
    fun provideAppStore(store: AppStoreStandIn): AppStore = store

    @Provides
    fun provideCardTerminal(terminal: CardTerminalStandIn): CardTerminal = terminal
}
