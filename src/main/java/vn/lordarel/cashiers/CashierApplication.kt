/*
 * Application-wide state. Holds a lazily built Dagger component, a connectivity check and a static
 * get that works from any Context. It also keeps the print state shared by every caller of get: a
 * kept-back list of jobs, a first-in-first-out queue, a printing flag and the current job's kind,
 * printer and HTML.
 */
package vn.lordarel.cashiers

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import vn.lordarel.cashiers.data.model.Printer
import vn.lordarel.cashiers.data.model.QueueDataPrint
import vn.lordarel.cashierspos365.injection.component.ApplicationComponent
import vn.lordarel.cashierspos365.injection.component.DaggerApplicationComponent
import vn.lordarel.cashierspos365.injection.module.ApplicationModule

class CashierApplication : Application() {
    /**
     * Built on first access, such as CashiersService.onCreate injecting itself. The lazy default
     * is synchronized, so every caller gets one component, and its module receives this
     * Application.
     */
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

    /**
     * Print jobs kept back until the print surface is attached (PrintService.setWebview).
     */
    val listPrintBack: MutableList<QueueDataPrint> = mutableListOf()
    val queuePrint = PrintQueue()
    var isPrinting = false
    /** The kind of the job being printed (QueueDataPrint.typePrint); 11 when idle. */
    var currentTypePrint = 11
    var currentTypeAndValuePrinter: Printer? = null
    var currentHtmlPrinter: String? = null

    /**
     * The print jobs waiting for the printer, first in first out.
     */
    class PrintQueue {
        /**
         * Kotlin's ArrayDeque, which grows with no bound.
         */
        private val items = ArrayDeque<QueueDataPrint>()

        fun enqueue(item: QueueDataPrint) = items.addLast(item)

        /**
         * Returns null when the queue is empty, so callers can drain it by looping until null.
         */
        fun dequeue(): QueueDataPrint? = items.removeFirstOrNull()
    }
}
