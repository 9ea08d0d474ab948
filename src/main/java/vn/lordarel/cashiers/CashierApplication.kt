package vn.lordarel.cashiers

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import vn.lordarel.cashierspos365.injection.component.ApplicationComponent
import vn.lordarel.cashierspos365.injection.component.DaggerApplicationComponent
import vn.lordarel.cashierspos365.injection.module.ApplicationModule

class CashierApplication : Application() {
    val applicationComponent: ApplicationComponent by lazy {
        DaggerApplicationComponent.builder().applicationModule(ApplicationModule(this)).build()
    }

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    companion object {
        @JvmStatic
        fun get(context: Context): CashierApplication = context.applicationContext as CashierApplication
    }
}
