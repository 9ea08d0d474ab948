/*
 * Rewrites each outgoing OkHttp request to the stored host, picking https only when the last host
 * name equals one fixed domain, and adds caching, User-Agent and cookie headers. intercept chooses
 * one of three header sets by URL: login and logout carry no session cookie (login adds stored
 * branch cookies), order calls get 60-second timeouts, and every other call sends the ss-id
 * session cookie from PreferencesHelper. The EventBus is injected from the application component
 * in the constructor, before any request runs. A 401 on anything but login posts
 * AuthenticationError, and the response is returned unchanged.
 */
package vn.lordarel.cashiers.data.remote

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.io.IOException
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.data.local.PreferencesHelper

class UnauthorisedInterceptor(context: Context,private val preferencesHelper: PreferencesHelper) :
    Interceptor {
    @Inject
    lateinit var eventBus: EventBus

    init {
        CashierApplication.get(context).applicationComponent.inject(this)
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        var url = chain.request().url().newBuilder().host(preferencesHelper.hostName).scheme(if(preferencesHelper.lastHostName.equals(".cashier.example")) {"https"} else {"http"}).build()
        Timber.e("Url: $url")
        var timedChain = chain
        var newRequest = if (url.toString().contains("api/auth/credentials?format=json") || url.toString()
                .contains("api/auth/logout?format=json")
        ) {
            val request =
                chain.request().newBuilder().url(url).header("Cache-Control", "max-age=60")
                    .addHeader("User-Agent", "com.example.menuapp")

            if (url.toString().contains("api/auth/credentials?format=json")) {
                // Each stored pair becomes its own Cookie header, and a pair named Branch_0_0 is
                // skipped; for example, (Branch_1_2, abc) sends Cookie: Branch_1_2=abc.
                for (branchInfo: Pair<String, String> in preferencesHelper.currentBranchOffId) {
                    if (branchInfo.first != "Branch_0_0") {
                        request.addHeader("Cookie", "${branchInfo.first}=${branchInfo.second}")
                    }
                }
            }
            request.build()
        }
         else if (url.toString().contains("api/orders?format=json")) {
             // The timeouts belong to this new chain, so proceed below must be called on
             // timedChain; calling it on chain would drop the 60-second limits.
             timedChain = chain.withReadTimeout(60, TimeUnit.SECONDS)
                 .withConnectTimeout(60, TimeUnit.SECONDS).withWriteTimeout(60, TimeUnit.SECONDS)
             timedChain.request().newBuilder().url(url)
                 .header("Cache-Control", "max-age=60")
                 .addHeader("User-Agent", "com.example.menuapp")
                 .addHeader("Cookie", "ss-id=${preferencesHelper.sessionId}").build()
        }
        else {
            chain.request().newBuilder().url(url)
                .header("Cache-Control", "max-age=60")
                .addHeader("User-Agent", "com.example.menuapp")
                .addHeader("Cookie", "ss-id=${preferencesHelper.sessionId}").build()
        }
        var response = timedChain.proceed(newRequest)
        if (response.code() == 401) {
            // A 401 on the login call itself does not raise the global authentication event.
            if (!newRequest.url().toString().contains("api/auth/credentials?format=json")) {
                // intercept can run off the main thread, so the event is posted through the main
                // looper.
                Handler(Looper.getMainLooper()).post {
                    eventBus.post(BusEvent.AuthenticationError())
                }
            }

        }

        return response
    }

    /**
     * Copies the body into an okio Buffer and decodes it as UTF-8. The request must have a body,
     * and an IOException yields the literal text Exception.
     */
    private fun bodyToString(request: Request):String{
        return try {
            val copy = request.newBuilder().build()
            val buffer = Buffer()
            copy.body()!!.writeTo(buffer)
            buffer.readUtf8()
        } catch (e: IOException) {
            "Exception"
        }

    }

    private fun showInformationService(
        chain: Interceptor.Chain, request: Request,
        response: Response
    ) {
        val t1 = System.nanoTime()
        Timber.i(
            String.format(
                "Sending request %s on %s%n%s",
                request.url(), chain.connection(), request.headers()
            )
        )


        // Nanoseconds divided by 1e6 give milliseconds; for example, 2,500,000 ns is logged as
        // 2.5ms.
        val t2 = System.nanoTime()
        Timber.i(
            String.format(
                "Received response for %s in %.1fms%n%s",
                response.request().url(), (t2 - t1) / 1e6, response.headers()
            )
        )
    }
}
