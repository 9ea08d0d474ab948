package vn.lordarel.cashiers.data.remote

import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import vn.lordarel.cashiers.data.model.ManyProductPrice
import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.data.model.PartnerGroup
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.ProductPromotion
import vn.lordarel.cashiers.data.model.QRCodePayment
import vn.lordarel.cashiers.data.model.Room
import vn.lordarel.cashiers.data.model.RoomHistoryPush
import vn.lordarel.cashiers.data.model.SendDataChangePartner
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashiers.data.model.Session
import vn.lordarel.cashiers.data.model.TreeView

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

    @GET("api/pricebooks?format=json")
    fun getPriceBooks(@Query("filter") filter: String, @Query("skip") skip: Int, @Query("id") id: Int): Observable<Results<TreeView>>

    @POST("api/pricebooks/prices?format=json")
    fun manyProductPrice(@Query("priceBookId") priceBookId: Int, @Body body: SendDataChangePartner): Observable<ManyProductPrice>

    @POST("api/roomhistories?format=json")
    fun pushRoomHistory(@Body body: RoomHistoryPush): Completable

    @POST("api/messages?format=json")
    fun sendMessage(@Body message: Message): Completable

    @GET("api/partnergroups?format=json")
    fun getPartnerGroups(@Query("type") type: Int): Observable<Results<PartnerGroup>>

    @GET("api/partners?format=json")
    fun getPartners(): Observable<Results<Partner>>

    @GET("api/promotions?format=json")
    fun getProductPromotions(): Observable<Results<ProductPromotion>>

    /** A message to the staff's app. */
    class Message(@SerializedName("Title") val title: String, @SerializedName("Content") val content: String)
}
