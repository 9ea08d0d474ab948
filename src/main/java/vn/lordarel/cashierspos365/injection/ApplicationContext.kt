package vn.lordarel.cashierspos365.injection

import javax.inject.Qualifier

/**
 * Marks the Context that is the CashierApplication itself.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ApplicationContext
