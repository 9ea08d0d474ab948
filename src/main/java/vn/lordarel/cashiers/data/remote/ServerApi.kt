package vn.lordarel.cashiers.data.remote

import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import vn.lordarel.cashiers.data.model.ComponentsClone
import vn.lordarel.cashiers.data.model.ComponentsDetail
import vn.lordarel.cashiers.data.model.Extra
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.QRCodePayment
import vn.lordarel.cashiers.data.model.Room
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashiers.data.model.Session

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

    @GET("api/extras?format=json")
    fun getExtras(): Observable<Results<Extra>>

    @POST("api/extras?format=json")
    fun addOrUpdateExtra(@Body extra: Extra): Observable<Extra>

    @DELETE("api/extras?format=json")
    fun deleteExtra(@Query("Id") id: Int): Completable

    @GET("api/combos?format=json")
    fun getCombos(): Observable<Results<Product>>

    @GET("api/combos/components?format=json")
    fun getComboComponents(@Query("ProductId") productId: Int): Observable<Results<ComponentsDetail>>

    @POST("api/combos/components?format=json")
    fun saveComboComponents(@Body components: ComboComponents): Observable<Results<ComponentsDetail>>

    class ComboComponents(
        @SerializedName("ProductId") val productId: Int,
        @SerializedName("Components") val components: List<ComponentsClone>
    )
}
