/*
 * Lets an activity component inject the Activity it was built for.
 */
package vn.lordarel.cashierspos365.injection.module

import android.app.Activity
import dagger.Module
import dagger.Provides

@Module
class ActivityModule(private val activity: Activity) {
    @Provides
    fun provideActivity(): Activity = activity
}
