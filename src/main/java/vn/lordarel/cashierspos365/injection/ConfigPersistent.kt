package vn.lordarel.cashierspos365.injection

import javax.inject.Scope

/**
 * One instance per activity component: presenters live as long as the screen that injected them.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ConfigPersistent
