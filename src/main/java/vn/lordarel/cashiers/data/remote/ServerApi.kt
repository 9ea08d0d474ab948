package vn.lordarel.cashiers.data.remote

import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import vn.lordarel.cashiers.data.model.OrderStock
import vn.lordarel.cashiers.data.model.OrderStockListDetail
import vn.lordarel.cashiers.data.model.OrderStockListDetailResult
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.QRCodePayment
import vn.lordarel.cashiers.data.model.Room
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashiers.data.model.Session
import vn.lordarel.cashiers.data.model.SupplierResult

/**
 * The POS server's API (ServiceStack style: JSON, session cookie ss-id, lists in "results").
 */
interface ServerApi {
    @POST("api/auth/credentials?format=json")
    fun login(@Body credentials: Credentials): Observable<AuthResponse>

    @GET("api/auth/logout?format=json")
    fun logout(): Completable

    @GET("api/settings?format=json")
    fun getSession(): Observable<Session>

    @GET("api/ping?format=json")
    fun ping(): Completable

    @POST("api/branchs/change?format=json")
    fun changeBranch(@Body branch: ChangeBranch): Observable<Session>

    @GET("api/rooms?format=json")
    fun getRooms(): Observable<Results<Room>>

    @GET("api/products?format=json")
    fun getProducts(@Query("top") top: Int, @Query("skip") skip: Int): Observable<Results<Product>>

    @GET("api/serverevents?format=json")
    fun getServerEvents(): Observable<Results<ServerEvents>>

    @POST("api/serverevents?format=json")
    fun sendServerEvents(@Body serverEvents: ServerEvents): Observable<ServerEvents>

    @GET("api/qrcodepayments?format=json")
    fun getQRCodePayments(): Observable<Results<QRCodePayment>>

    class Credentials(
        @SerializedName("UserName") val userName: String,
        @SerializedName("Password") val password: String
    )

    class AuthResponse(
        @SerializedName("SessionId") val sessionId: String = "",
        @SerializedName("UserName") val userName: String = ""
    )

    class ChangeBranch(@SerializedName("BranchId") val branchId: Int)

    class Results<T>(
        @SerializedName("results") val results: List<T> = listOf(),
        @SerializedName("__count") val count: Int = 0
    )

    /** Stock purchases; the filter is OData text already in URL form, sent as it is. */
    @GET("api/orderstock?format=json")
    fun getOrderStocks(
        @Query("\$skip") skip: Int,
        @Query(value = "\$filter", encoded = true) filter: String,
        @Query("\$orderby") orderBy: String?,
        @Query("ProductCode") productCode: String?
    ): Observable<OrderStock>

    @GET("api/orderstock/detail?format=json")
    fun getOrderStockDetail(@Query("Id") id: Int): Observable<OrderStockListDetail>

    @POST("api/orderstock?format=json")
    fun saveOrderStock(@Body orderStock: OrderStockSave): Observable<OrderStockResult>

    /** Partners of a type (2: suppliers). */
    @GET("api/partners?format=json")
    fun getPartners(
        @Query("Type") type: Int,
        @Query("\$top") top: Int?,
        @Query("\$skip") skip: Int,
        @Query(value = "\$filter", encoded = true) filter: String,
        @Query("\$orderby") orderBy: String?
    ): Observable<Results<SupplierResult>>

    class OrderStockSave(
        @SerializedName("OrderStock") val orderStock: OrderStockResult,
        @SerializedName("OrderStockDetails") val orderStockDetails: List<OrderStockListDetailResult>
    )
}
