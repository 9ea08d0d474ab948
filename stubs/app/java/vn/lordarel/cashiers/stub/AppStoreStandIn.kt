package vn.lordarel.cashiers.stub

import android.content.Context
import io.reactivex.Single
import javax.inject.Inject
import vn.lordarel.cashiers.data.remote.AppStore
import vn.lordarel.cashierspos365.injection.ApplicationContext

/**
 * Stand-in for the app store, which cannot be had here: it reports the installed version as the
 * newest, so the app never finds an update.
 */
class AppStoreStandIn @Inject constructor(@ApplicationContext private val context: Context) : AppStore {
    override fun getLatestVersion(): Single<String> = Single.fromCallable {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
