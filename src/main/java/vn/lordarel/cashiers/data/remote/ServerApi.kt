/*
 * Declares the POS server's HTTP calls for Retrofit. Each method names a path that already carries
 * format=json in its query, and Retrofit appends the @Query arguments and writes the @Body object
 * as JSON. A method returning Observable gives the parsed response, while one returning
 * Completable only reports success or failure and drops the body. Lists come back wrapped in
 * Results, and request bodies are small wrapper classes whose SerializedName fields give the
 * server's field names.
 */
package vn.lordarel.cashiers.data.remote

import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import vn.lordarel.cashiers.data.model.PrintTemplateTemp
import vn.lordarel.cashiers.data.model.Categorie
import vn.lordarel.cashiers.data.model.OrderStock
import vn.lordarel.cashiers.data.model.OrderStockListDetail
import vn.lordarel.cashiers.data.model.OrderStockListDetailResult
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.data.model.ComponentsClone
import vn.lordarel.cashiers.data.model.ComponentsDetail
import vn.lordarel.cashiers.data.model.Extra
import vn.lordarel.cashiers.data.model.ManyProductPrice
import vn.lordarel.cashiers.data.model.OnlinePageProduct
import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.data.model.PaymentData
import vn.lordarel.cashiers.data.model.Result
import vn.lordarel.cashiers.data.model.PartnerGroup
import vn.lordarel.cashiers.data.model.PartnerOnline
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.ProductPromotion
import vn.lordarel.cashiers.data.model.QRCodePayment
import vn.lordarel.cashiers.data.model.Room
import vn.lordarel.cashiers.data.model.SendInformationQRCode
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashiers.data.model.Session
import vn.lordarel.cashiers.data.model.TempPrint
import vn.lordarel.cashiers.data.model.VoucherPost
import vn.lordarel.cashiers.data.model.VoucherResult
import vn.lordarel.cashiers.data.model.SupplierResult
import vn.lordarel.cashiers.data.model.RoomHistoryPush
import vn.lordarel.cashiers.data.model.SendDataChangePartner
import vn.lordarel.cashiers.data.model.TreeView
import vn.lordarel.cashiers.data.model.RoomGroup
import vn.lordarel.cashiers.data.model.ServeChangeTableEntities

/**
 * The POS server's API (ServiceStack style: JSON, session cookie ss-id, lists in "results").
 */
interface ServerApi {
    /**
     * Posts the user name and password; the answer carries the session id and the user name the
     * server signed in.
     */
    @POST("api/auth/credentials?format=json")
    fun login(@Body credentials: Credentials): Observable<AuthResponse>

    /**
     * Only completion matters; any body of the logout response is dropped.
     */
    @GET("api/auth/logout?format=json")
    fun logout(): Completable

    @GET("api/settings?format=json")
    fun getSession(): Observable<Session>

    /**
     * Reports only whether the server answered with success; no body is read.
     */
    @GET("api/ping?format=json")
    fun ping(): Completable

    /**
     * Switches the session to another branch and answers with a Session, the same shape getSession
     * returns.
     */
    @POST("api/branchs/change?format=json")
    fun changeBranch(@Body branch: ChangeBranch): Observable<Session>

    @GET("api/rooms?format=json")
    fun getRooms(): Observable<Results<Room>>

    /**
     * Pages with plain top and skip names, not the OData $top and $skip of the stock and partner
     * calls; for example, top 50 and skip 100 ask for rows 101 to 150, the third page of 50.
     */
    @GET("api/products?format=json")
    fun getProducts(@Query("top") top: Int, @Query("skip") skip: Int): Observable<Results<Product>>

    @GET("api/serverevents?format=json")
    fun getServerEvents(): Observable<Results<ServerEvents>>

    @POST("api/serverevents?format=json")
    fun sendServerEvents(@Body serverEvents: ServerEvents): Observable<ServerEvents>

    @GET("api/qrcodepayments?format=json")
    fun getQRCodePayments(): Observable<Results<QRCodePayment>>

    @GET("api/vouchers?format=json")
    fun getVouchers(): Observable<Results<VoucherResult>>

    /**
     * Wraps the new voucher under a Voucher key; as a Completable, the created voucher is not read
     * back.
     */
    @POST("api/vouchers?format=json")
    fun addNewVoucher(@Body voucher: VoucherPost): Completable

    /**
     * Body of login, serialized with UserName and Password keys.
     */
    class Credentials(
        @SerializedName("UserName") val userName: String,
        @SerializedName("Password") val password: String
    )

    /**
     * Fields absent from the response stay empty strings, because Gson builds the class through
     * its no-argument constructor.
     */
    class AuthResponse(
        @SerializedName("SessionId") val sessionId: String = "",
        @SerializedName("UserName") val userName: String = ""
    )

    class ChangeBranch(@SerializedName("BranchId") val branchId: Int)

    /**
     * List envelope: results holds the rows and __count the total the server reports; they stay an
     * empty list and 0 when the response leaves them out.
     */
    class Results<T>(
        @SerializedName("results") val results: List<T> = listOf(),
        @SerializedName("__count") val count: Int = 0
    )

    /** The branch's print template of that type; one with no content when none is saved. */
    @GET("api/printtemplates?format=json")
    fun getPrintTemplate(@Query("type") type: Int): Observable<TempPrint>

    /**
     * Sends the template wrapped under PrintTemplate; nothing is read back.
     */
    @POST("api/printtemplates?format=json")
    fun savePrintTemplate(@Body body: PrintTemplateTemp): Completable
    /** Changes one setting of the shop (the session's Settings). */
    @POST("api/featureconfigurations?format=json")
    fun updateSingleFeatureConfiguration(@Body code: SendInformationQRCode): Completable

    @GET("api/categories?format=json")
    fun getCategories(): Observable<Results<Categorie>>

    /** The product ids in the order saved for the product screen. */
    @GET("api/productpositions?format=json")
    fun getProductPositions(): Observable<Results<Int>>

    /**
     * The ids go in the order the products should appear, the same form getProductPositions
     * returns.
     */
    @POST("api/productpositions?format=json")
    fun saveProductPositions(@Body positions: ProductPositions): Completable

    /**
     * Sends a DELETE with no body to clear the saved order.
     */
    @DELETE("api/productpositions?format=json")
    fun resetProductPositions(): Completable

    /**
     * Body of saveProductPositions, with the ids under ProductIds.
     */
    class ProductPositions(@SerializedName("ProductIds") val productIds: List<Int>)

    /** Stock purchases; the filter is OData text already in URL form, sent as it is. */
    @GET("api/orderstock?format=json")
    fun getOrderStocks(
        @Query("\$skip") skip: Int,
        @Query(value = "\$filter", encoded = true) filter: String,
        @Query("\$orderby") orderBy: String?,
        @Query("ProductCode") productCode: String?
    ): Observable<OrderStock>

    /**
     * Reads the lines of one stock purchase, named by its Id.
     */
    @GET("api/orderstock/detail?format=json")
    fun getOrderStockDetail(@Query("Id") id: Int): Observable<OrderStockListDetail>

    /**
     * Sends the purchase header and its lines together in one OrderStockSave body.
     */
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

    /**
     * Body of saveOrderStock: the header under OrderStock and its lines under OrderStockDetails.
     */
    class OrderStockSave(
        @SerializedName("OrderStock") val orderStock: OrderStockResult,
        @SerializedName("OrderStockDetails") val orderStockDetails: List<OrderStockListDetailResult>
    )

    @GET("api/extras?format=json")
    fun getExtras(): Observable<Results<Extra>>

    @POST("api/extras?format=json")
    fun addOrUpdateExtra(@Body extra: Extra): Observable<Extra>

    /**
     * The extra is named by Id in the query; the request has no body.
     */
    @DELETE("api/extras?format=json")
    fun deleteExtra(@Query("Id") id: Int): Completable

    @GET("api/combos?format=json")
    fun getCombos(): Observable<Results<Product>>

    /**
     * Reads the parts of one combo product, named by ProductId.
     */
    @GET("api/combos/components?format=json")
    fun getComboComponents(@Query("ProductId") productId: Int): Observable<Results<ComponentsDetail>>

    /**
     * Posts a combo's parts in a ComboComponents body and reads the parts back in the Results
     * envelope.
     */
    @POST("api/combos/components?format=json")
    fun saveComboComponents(@Body components: ComboComponents): Observable<Results<ComponentsDetail>>

    /**
     * Body of saveComboComponents: the combo's product id and its parts.
     */
    class ComboComponents(
        @SerializedName("ProductId") val productId: Int,
        @SerializedName("Components") val components: List<ComponentsClone>
    )

    /**
     * Uses plain filter, skip and id names; Retrofit URL-encodes this filter, unlike the already
     * encoded OData filters of the stock and partner calls.
     */
    @GET("api/pricebooks?format=json")
    fun getPriceBooks(@Query("filter") filter: String, @Query("skip") skip: Int, @Query("id") id: Int): Observable<Results<TreeView>>

    /**
     * The price book goes in the query and the product prices in the JSON body.
     */
    @POST("api/pricebooks/prices?format=json")
    fun manyProductPrice(@Query("priceBookId") priceBookId: Int, @Body body: SendDataChangePartner): Observable<ManyProductPrice>

    /**
     * Sends all the quantities taken back in one body, under RoomHistories.
     */
    @POST("api/roomhistories?format=json")
    fun pushRoomHistory(@Body body: RoomHistoryPush): Completable

    @POST("api/messages?format=json")
    fun sendMessage(@Body message: Message): Completable

    /**
     * Partner groups filtered by a type query parameter, spelled here in lowercase.
     */
    @GET("api/partnergroups?format=json")
    fun getPartnerGroups(@Query("type") type: Int): Observable<Results<PartnerGroup>>

    /**
     * Same path as the supplier overload, but with only Type and $skip, and the rows are read as
     * full Partner objects instead of SupplierResult.
     */
    @GET("api/partners?format=json")
    fun getPartners(@Query("Type") type: Int, @Query("\$skip") skip: Int): Observable<Results<Partner>>

    @GET("api/promotions?format=json")
    fun getProductPromotions(): Observable<Results<ProductPromotion>>

    /** A message to the staff's app. */
    class Message(@SerializedName("Title") val title: String, @SerializedName("Content") val content: String)

    /** Moves orders to other tables. */
    @POST("api/serverevents/changetable?format=json")
    fun changeTable(@Body body: ServeChangeTableEntities): Completable

    @GET("api/roomgroups?format=json")
    fun getRoomGroups(): Observable<Results<RoomGroup>>

    @POST("api/roomgroups?format=json")
    fun addRoomGroup(@Body roomGroup: RoomGroup): Observable<RoomGroup>

    /** Adds a customer (Id 0) or changes one; the point and debt the screen showed go along. */
    @POST("api/partners?format=json")
    fun savePartner(@Body body: PartnerSave): Observable<Partner>

    /**
     * Body of savePartner: the partner, with the debt and point values to compare under
     * CompareDebt and ComparePoint.
     */
    class PartnerSave(
        @SerializedName("Partner") val partner: PartnerOnline,
        @SerializedName("CompareDebt") val compareDebt: Double,
        @SerializedName("ComparePoint") val comparePoint: Int
    )

    /**
     * Deletes a partner named by Id in the query.
     */
    @DELETE("api/partners?format=json")
    fun deletePartner(@Query("Id") id: Int): Completable

    @POST("api/partnergroups?format=json")
    fun addPartnerGroup(@Body group: PartnerGroup): Observable<PartnerGroup>

    /** Pays an order: the server keeps the invoice and frees the table. */
    @POST("api/orders?format=json")
    fun pay(@Body data: PaymentData): Observable<Result>

    /** The branch's invoices, newest first, with their lines. */
    @GET("api/orders?format=json")
    fun getInvoices(): Observable<Results<Result>>

    /** The lines whose stock is short. */
    @POST("api/products/availability?format=json")
    fun checkQuantityAvailabilities(@Body lines: OrderLines): Observable<Results<Product>>

    /** The customer earns the points of an order paid. */
    @POST("api/partners/points?format=json")
    fun updatePartner(@Body payment: PartnerPayment): Completable

    class OrderLines(@SerializedName("OrderDetails") val orderDetails: List<Product>)

    /**
     * Body of updatePartner: the customer and the paid total that the points come from.
     */
    class PartnerPayment(@SerializedName("PartnerId") val partnerId: Int, @SerializedName("Total") val total: Double)

    /** A page of the products of a category (0: every one) whose name or code holds the filter. */
    @GET("api/products?format=json")
    fun getProductOnline(@Query("CategoryId") categoryId: Int, @Query("top") top: Int, @Query("skip") skip: Int, @Query("filter") filter: String): Observable<OnlinePageProduct>
}
