package vn.lordarel.cashiers.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

import io.reactivex.Completable;
import io.reactivex.Observable;
import retrofit2.HttpException;
import vn.lordarel.cashiers.data.local.DatabaseHelper;
import vn.lordarel.cashiers.data.local.PreferencesHelper;
import vn.lordarel.cashiers.data.model.AdditionalService;
import vn.lordarel.cashiers.data.model.Categorie;
import vn.lordarel.cashiers.data.model.ComponentsClone;
import vn.lordarel.cashiers.data.model.ComponentsDetail;
import vn.lordarel.cashiers.data.model.Extra;
import vn.lordarel.cashiers.data.model.JsonContent;
import vn.lordarel.cashiers.data.model.PrintCode;
import vn.lordarel.cashiers.data.model.PrintTemplateTemp;
import vn.lordarel.cashiers.data.model.OrderStock;
import vn.lordarel.cashiers.data.model.OrderStockListDetail;
import vn.lordarel.cashiers.data.model.OrderStockResult;
import vn.lordarel.cashiers.data.model.Product;
import vn.lordarel.cashiers.data.model.ProductDetail;
import vn.lordarel.cashiers.data.model.QRCodePayment;
import vn.lordarel.cashiers.data.model.QueueDataPrint;
import vn.lordarel.cashiers.data.model.Room;
import vn.lordarel.cashiers.data.model.SendInformationQRCode;
import vn.lordarel.cashiers.data.model.ServerEvents;
import vn.lordarel.cashiers.data.model.Session;
import vn.lordarel.cashiers.data.model.TempPrint;
import vn.lordarel.cashiers.data.model.VoucherPost;
import vn.lordarel.cashiers.data.model.VoucherResult;
import vn.lordarel.cashiers.data.model.SearchPage;
import vn.lordarel.cashiers.data.model.SupplierResult;
import vn.lordarel.cashiers.data.model.ManyProductPrice;
import vn.lordarel.cashiers.data.model.OnlinePageProduct;
import vn.lordarel.cashiers.data.model.Partner;
import vn.lordarel.cashiers.data.model.PartnerGroup;
import vn.lordarel.cashiers.data.model.PartnerOnline;
import vn.lordarel.cashiers.data.model.PaymentData;
import vn.lordarel.cashiers.data.model.Result;
import vn.lordarel.cashiers.data.model.PriceList;
import vn.lordarel.cashiers.data.model.ProductPromotion;
import vn.lordarel.cashiers.data.model.RoomHistory;
import vn.lordarel.cashiers.data.model.RoomHistoryPush;
import vn.lordarel.cashiers.data.model.SendDataChangePartner;
import vn.lordarel.cashiers.data.model.Settings;
import vn.lordarel.cashiers.data.model.TreeView;
import vn.lordarel.cashiers.data.model.ChangeTable;
import vn.lordarel.cashiers.data.model.PrintTransform;
import vn.lordarel.cashiers.data.model.RoomGroup;
import vn.lordarel.cashiers.data.model.ServeChangeTableEntities;
import java.util.Objects;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import vn.lordarel.cashiers.data.remote.ServerApi;

/**
 * The one door of the screens to the data: the server (ServerApi), the device's database
 * (DatabaseHelper) and the settings (PreferencesHelper).
 */
@Singleton
public class DataManager {
    public static final int PAGE_SIZE = 20;

    private final ServerApi serverApi;
    private final PreferencesHelper preferencesHelper;
    private final DatabaseHelper databaseHelper;
    /** The orders of the rooms by room id, the same instances on every read until reloaded. */
    private Map<Integer, List<ServerEvents>> mapServerEvent;

    @Inject
    public DataManager(ServerApi serverApi, PreferencesHelper preferencesHelper, DatabaseHelper databaseHelper) {
        this.serverApi = serverApi;
        this.preferencesHelper = preferencesHelper;
        this.databaseHelper = databaseHelper;
    }

    /**
     * Signs in on the host (the product's domain is reached by https, any other host by http),
     * then stores the session id and the session.
     */
    public Observable<Session> login(String host, String userName, String password) {
        return Observable.defer(() -> {
            preferencesHelper.setHostName(host);
            preferencesHelper.setLastHostName(host.contains(".") ? host.substring(host.indexOf('.')) : "");
            return serverApi.login(new ServerApi.Credentials(userName, password));
        }).flatMap(auth -> {
            preferencesHelper.setSessionId(auth.getSessionId());
            return serverApi.getSession();
        }).doOnNext(preferencesHelper::putSessionSetting);
    }

    /** Signs out on the server when it can be reached; the stored session is forgotten either way. */
    public Completable logout() {
        return serverApi.logout().onErrorComplete().doOnComplete(preferencesHelper::clearSession);
    }

    public Completable ping() {
        return serverApi.ping();
    }

    /** Moves the session to another branch and remembers it for the next sign-in. */
    public Observable<Session> changeBranch(int branchId) {
        return serverApi.changeBranch(new ServerApi.ChangeBranch(branchId)).doOnNext(session -> {
            preferencesHelper.putSessionSetting(session);
            preferencesHelper.putCurrentBranchOffId(session.getCurrentRetailer().getId(),
                    session.getCurrentUser().getId(), session.getCurrentBranchId());
        });
    }

    public Session getSessionLocal() {
        return preferencesHelper.getSessionSetting();
    }

    /** Whether the signed-in user has the right named by key (such as "Voucher_Create"). */
    public boolean hasPermission(String key) {
        Session session = getSessionLocal();
        return session.getCurrentUser().isAdmin() || Boolean.TRUE.equals(session.getPermissionMap().get(key));
    }

    public String getCurrentUserName() {
        return getSessionLocal().getCurrentUser().getName();
    }

    public String getCurrentRetailerName() {
        return getSessionLocal().getCurrentRetailer().getName();
    }

    /** The partition of the orders: the shop and its branch. */
    public String getPartitionKey() {
        Session session = getSessionLocal();
        return session.getCurrentRetailer().getId() + "_" + session.getCurrentBranchId();
    }

    public Observable<List<Room>> getRooms(int groupId, String filter) {
        return Observable.fromCallable(() -> databaseHelper.getRooms(groupId, filter));
    }

    public List<Product> getFirstPageProduct() {
        return databaseHelper.getProducts(PAGE_SIZE, 0);
    }

    public synchronized Map<Integer, List<ServerEvents>> getCurrentMapServerEvent() {
        return mapServerEvent == null ? getMapServerEvent(true) : mapServerEvent;
    }

    /** The orders by room id, read again from the database when reload is asked. */
    public synchronized Map<Integer, List<ServerEvents>> getMapServerEvent(boolean reload) {
        if (reload || mapServerEvent == null) {
            Map<Integer, List<ServerEvents>> map = new LinkedHashMap<>();
            for (ServerEvents serverEvents : databaseHelper.getServerEvents()) {
                map.computeIfAbsent(serverEvents.getRoomId(), id -> new ArrayList<>()).add(serverEvents);
            }
            mapServerEvent = map;
        }
        return mapServerEvent;
    }

    /** The order of a position of a room; one with room id -1 when there is none. */
    public Observable<ServerEvents> getOneServerEvent(int roomId, String position) {
        return Observable.fromCallable(() -> {
            List<ServerEvents> events = getCurrentMapServerEvent().get(roomId);
            if (events != null) {
                for (ServerEvents serverEvents : events) {
                    if (serverEvents.getPosition().equals(position)) return serverEvents;
                }
            }
            ServerEvents none = new ServerEvents();
            none.setRoomId(-1);
            return none;
        });
    }

    /** Saves a changed order on the device and in the rooms' orders; true when it is stored. */
    public synchronized boolean updateServerEventTransaction(ServerEvents serverEvents) {
        boolean stored = databaseHelper.updateServerEvent(serverEvents);
        if (stored) {
            List<ServerEvents> events = getCurrentMapServerEvent()
                    .computeIfAbsent(serverEvents.getRoomId(), id -> new ArrayList<>());
            events.removeIf(it -> it != serverEvents && it.getRowKey().equals(serverEvents.getRowKey()));
            if (!events.contains(serverEvents)) events.add(serverEvents);
        }
        return stored;
    }

    /** Fetches the branch's rooms, products (every page), categories and orders and stores them on the device. */
    public Completable syncAllData() {
        Completable rooms = serverApi.getRooms().doOnNext(r -> databaseHelper.replaceRooms(r.getResults())).ignoreElements();
        Completable products = getAllPages(skip -> serverApi.getProducts(PAGE_SIZE, skip), new ArrayList<>())
                .doOnNext(databaseHelper::replaceProducts).ignoreElements();
        Completable categories = getCategories().doOnNext(databaseHelper::replaceCategories).ignoreElements();
        Completable serverEvents = serverApi.getServerEvents().doOnNext(r -> {
            databaseHelper.replaceServerEvents(r.getResults());
            getMapServerEvent(true);
        }).ignoreElements();
        return sendOfflineChangeTables().andThen(sendOfflineServerEvents()).andThen(sendOfflineRoomHistories()).andThen(rooms).andThen(products).andThen(categories)
                .andThen(serverEvents).andThen(syncProductPromotions()).andThen(syncRoomGroups());
    }

    /** Every page that the server gives from the number of rows already taken. */
    private <T> Observable<List<T>> getAllPages(Function<Integer, Observable<ServerApi.Results<T>>> page, List<T> rows) {
        return page.apply(rows.size()).concatMap(result -> {
            rows.addAll(result.getResults());
            return result.getResults().isEmpty() || rows.size() >= result.getCount()
                    ? Observable.just(rows) : getAllPages(page, rows);
        });
    }

    /**
     * Takes the orders that changed on the server since they were stored here (a greater version)
     * into the database and the rooms' orders; emits whether any did.
     */
    public Observable<Boolean> refreshServerEvents() {
        return serverApi.getServerEvents().map(result -> {
            boolean changed = false;
            Map<Integer, List<ServerEvents>> map = getCurrentMapServerEvent();
            for (ServerEvents remote : result.getResults()) {
                remote.setJsonContent(JsonContent.Companion.fromJson(remote.getJsonContentString()));
                ServerEvents local = null;
                List<ServerEvents> events = map.get(remote.getRoomId());
                if (events != null) {
                    for (ServerEvents it : events) {
                        if (it.getRowKey().equals(remote.getRowKey())) local = it;
                    }
                }
                if (local == null || remote.getVersion() > local.getVersion()) {
                    changed |= updateServerEventTransaction(remote);
                }
            }
            return changed;
        });
    }

    /**
     * Sends a changed order, after the table changes that wait on the device. When the server cannot be
     * reached, or the session is gone (401), it waits on the device for the next try; one the server
     * refuses (an older version than its own) waits no longer.
     */
    public Completable sendServerEvents(ServerEvents serverEvents) {
        return sendOfflineChangeTables().andThen(serverApi.sendServerEvents(serverEvents).ignoreElements())
                .doOnComplete(() -> databaseHelper.removeQueuedServerEvent(serverEvents.getRowKey()))
                .doOnError(e -> {
                    if (e instanceof IOException || e instanceof HttpException && ((HttpException) e).code() == 401) databaseHelper.queueServerEvent(serverEvents);
                    else databaseHelper.removeQueuedServerEvent(serverEvents.getRowKey());
                });
    }

    /** Sends the orders that wait on the device; those that still fail keep waiting. */
    public Completable sendOfflineServerEvents() {
        return Observable.fromCallable(databaseHelper::getQueuedServerEvents)
                .flatMapIterable(list -> list)
                .concatMapCompletable(serverEvents -> sendServerEvents(serverEvents).onErrorComplete());
    }

    /** The QR code payments the server received for the branch since it was last asked. */
    public Observable<List<QRCodePayment>> getQRCodePayments() {
        return serverApi.getQRCodePayments().map(ServerApi.Results::getResults);
    }

    public Observable<Integer> countOfflineServerEvents() {
        return Observable.fromCallable(databaseHelper::countQueuedServerEvents);
    }

    /** Keeps a print job that failed on the device, to be printed again later. */
    public void saveWaitingPrintData(QueueDataPrint data) {
        databaseHelper.insertWaitingPrintData(data);
    }

    /** The type of the label template among the server's print templates. */
    public static final int PRINT_TEMPLATE_TEMP = 12;

    /** The placeholders of the label templates, with what each stands for (the app's print_temp_code.json). */
    public Observable<List<PrintCode>> getDataPrintTempCode(Context context) {
        return Observable.fromCallable(() -> {
            try (Reader reader = new InputStreamReader(context.getAssets().open("print_temp_code.json"), StandardCharsets.UTF_8)) {
                return new Gson().<List<PrintCode>>fromJson(reader, new TypeToken<List<PrintCode>>() { }.getType());
            }
        });
    }

    /** The label template saved on the server for the branch. */
    public Observable<TempPrint> getPrintFormatTemp() {
        return serverApi.getPrintTemplate(PRINT_TEMPLATE_TEMP);
    }

    public Completable pushPrintFormatTemp(PrintTemplateTemp body) {
        return serverApi.savePrintTemplate(body);
    }

    /** The shop's vouchers as the server keeps them. */
    public Observable<List<VoucherResult>> getVouchers() {
        return serverApi.getVouchers().map(ServerApi.Results::getResults);
    }

    /** Creates the voucher on the server. */
    public Completable addNewVoucherToServer(VoucherPost voucherPost) {
        return serverApi.addNewVoucher(voucherPost);
    }

    /** Sends one setting of the shop; the caller keeps it in the session once it is accepted. */
    public Completable updateSingleFeatureConfiguration(SendInformationQRCode code) {
        return serverApi.updateSingleFeatureConfiguration(code);
    }

    public Observable<List<Categorie>> getCategories() {
        return serverApi.getCategories().map(ServerApi.Results::getResults);
    }

    /** Takes the product order saved on the server for the product screen. */
    public Completable loadProductPositions() {
        return serverApi.getProductPositions()
                .doOnNext(r -> preferencesHelper.putProductPositions(r.getResults())).ignoreElements();
    }

    /** The device's products in the saved order (those it does not name after them, by id). */
    private List<Product> getProductsInPosition() {
        List<Integer> positions = preferencesHelper.getProductPositions();
        List<Product> products = new ArrayList<>(databaseHelper.getProducts(Integer.MAX_VALUE, 0));
        products.sort(Comparator.comparingInt(p -> {
            int index = positions.indexOf(p.getSafeId());
            return index < 0 ? Integer.MAX_VALUE : index;
        }));
        return products;
    }

    /** A page of 20 products from offset, in the saved order. */
    public Observable<List<Product>> getProductsInPosition(int offset) {
        return Observable.fromCallable(() -> {
            List<Product> products = getProductsInPosition();
            return new ArrayList<>(products.subList(Math.min(offset, products.size()), Math.min(offset + PAGE_SIZE, products.size())));
        });
    }

    /** Saves the order: the products given first, the others after them as they were. */
    public Completable saveProductPositions(List<Integer> productIds) {
        return Observable.fromCallable(() -> {
            List<Integer> positions = new ArrayList<>(productIds);
            for (Product product : getProductsInPosition()) {
                if (!positions.contains(product.getSafeId())) positions.add(product.getSafeId());
            }
            return positions;
        }).flatMapCompletable(positions -> serverApi.saveProductPositions(new ServerApi.ProductPositions(positions))
                .doOnComplete(() -> preferencesHelper.putProductPositions(positions)));
    }

    /** Forgets the saved order, on the server and here. */
    public Completable resetProductPositions() {
        return serverApi.resetProductPositions().doOnComplete(() -> preferencesHelper.putProductPositions(new ArrayList<>()));
    }

    /** A page of stock purchases; an empty product code asks for none. */
    public Observable<OrderStock> getListOrderStock(SearchPage page, String productCode, String orderBy) {
        return serverApi.getOrderStocks(page.getSkip(), page.getFilter(), orderBy,
                productCode == null || productCode.isEmpty() ? null : productCode);
    }

    public Observable<OrderStockListDetail> getOrderStockDetail(int orderStockId) {
        return serverApi.getOrderStockDetail(orderStockId);
    }

    /** Saves a new stock purchase with its lines; the server gives it its code and totals. */
    public Observable<OrderStockResult> saveOrderStock(OrderStockResult orderStock, List<ProductDetail> lines) {
        return serverApi.saveOrderStock(new ServerApi.OrderStockSave(orderStock, lines));
    }

    /** A page of the partners of a type (2: suppliers). */
    public Observable<ServerApi.Results<SupplierResult>> getSupplierList(SearchPage page, int type, String orderBy) {
        return serverApi.getPartners(type, page.getTop() > 0 ? page.getTop() : null, page.getSkip(), page.getFilter(), orderBy);
    }

    /** The products synced on the device. */
    public List<Product> getAllProduct() {
        return databaseHelper.getProducts(-1, 0);
    }

    /** The extras (toppings) the shop offers. */
    public Observable<List<Extra>> getExtras() {
        return serverApi.getExtras().map(ServerApi.Results::getResults);
    }

    /** Stores a new extra (id 0) or changes one; emits it as the server keeps it. */
    public Observable<Extra> addOrUpdateExtra(Extra extra) {
        return serverApi.addOrUpdateExtra(extra);
    }

    public Completable deleteExtra(int id) {
        return serverApi.deleteExtra(id);
    }

    /** Every product stored on the device. */
    public List<Product> getAllProductFromDb() {
        return databaseHelper.getProducts(Integer.MAX_VALUE, 0);
    }

    public Observable<List<Product>> getCombos() {
        return serverApi.getCombos().map(ServerApi.Results::getResults);
    }

    public Observable<List<ComponentsDetail>> getComboComponents(int productId) {
        return serverApi.getComboComponents(productId).map(ServerApi.Results::getResults);
    }

    /** Replaces the components of the combo; emits them as the server keeps them. */
    public Observable<List<ComponentsDetail>> saveComboComponents(int productId, List<ComponentsDetail> components) {
        List<ComponentsClone> clones = new ArrayList<>();
        for (ComponentsDetail component : components) clones.add(component.cloneComponents());
        return serverApi.saveComboComponents(new ServerApi.ComboComponents(productId, clones)).map(ServerApi.Results::getResults);
    }

    // The table order screen (RestaurantV2Presenter).

    /** The room whose order is open on this device; null when none is. */
    private Integer currentRoomId;

    public void setCurrentRoomId(Integer roomId) {
        currentRoomId = roomId;
    }

    /**
     * The shop's scale labels: the digits of the product code and the prefixes that mark them;
     * nulls when it uses none.
     */
    public kotlin.Pair<Integer, List<String>> getElectronicWeight() {
        Settings settings = getSessionLocal().getSettings();
        String prefixes = settings == null ? null : settings.getElectronicWeightPrefixes();
        return new kotlin.Pair<>(settings == null ? null : settings.getElectronicWeightCodeLength(),
                prefixes == null || prefixes.trim().isEmpty() ? null : Arrays.asList(prefixes.trim().split("\\s*,\\s*")));
    }

    /**
     * Reads a scale label (EAN-13: prefix, product code, weight in grams, check digit) into the
     * product code and the weight in kg; nulls when the code is no scale label.
     */
    public kotlin.Pair<String, Double> checkElectronicWeight(String code, int codeLength, List<String> prefixes) {
        for (String prefix : prefixes) {
            int end = prefix.length() + codeLength;
            if (code.length() == 13 && code.matches("\\d+") && code.startsWith(prefix) && end < 12) {
                return new kotlin.Pair<>(code.substring(prefix.length(), end), Integer.parseInt(code.substring(end, 12)) / 1000.0);
            }
        }
        return new kotlin.Pair<>(null, null);
    }

    /** The product of that id on the device; none when there is no such product. */
    public Observable<Product> getProduct(int productId) {
        return Observable.defer(() -> {
            Product product = databaseHelper.getProduct(productId);
            return product == null ? Observable.<Product>empty() : Observable.just(product);
        });
    }

    /** The product of that code on the device; one with no id when there is none. */
    public Observable<Product> getOneProduct(String code) {
        return Observable.fromCallable(() -> {
            Product product = databaseHelper.getProductByCode(code);
            return product == null ? new Product() : product;
        });
    }

    public Observable<List<Product>> getExtraFromDb() {
        return Observable.fromCallable(databaseHelper::getExtraProducts);
    }

    public Observable<List<ProductPromotion>> getProductPromotionsFromDb() {
        return Observable.fromCallable(databaseHelper::getPromotions);
    }

    public List<ServerEvents> selectServerEventNonRx(int roomId) {
        return databaseHelper.getServerEvents(roomId);
    }

    /** Price books whose name holds keySearch, a page from offset; only that one when id is not 0. */
    public Observable<List<TreeView>> getPriceBookTreeView(String keySearch, int offset, int id) {
        return serverApi.getPriceBooks(keySearch, offset, id).map(ServerApi.Results::getResults);
    }

    public Observable<TreeView> getPriceBookTreeView(int priceBookId) {
        return getPriceBookTreeView("", 0, priceBookId).flatMapIterable(list -> list).filter(it -> it.getId() == priceBookId);
    }

    /** The prices of a price book stored on the device. */
    public Observable<List<PriceList>> selectPriceList(int priceBookId) {
        return selectPriceList(priceBookId, 0);
    }

    public Observable<List<PriceList>> selectPriceList(int priceBookId, int productId) {
        return Observable.fromCallable(() -> databaseHelper.getPriceList(priceBookId, productId));
    }

    /** The server's prices of the price book for the products asked. */
    public Observable<ManyProductPrice> manyProductPrice(int priceBookId, SendDataChangePartner sendDataChangePartner) {
        return serverApi.manyProductPrice(priceBookId, sendDataChangePartner);
    }

    /** Stores the prices of a price book on the device; emits them once stored. */
    public Observable<List<PriceList>> updatePriceBook(int priceBookId, List<PriceList> priceList) {
        return Observable.fromCallable(() -> {
            databaseHelper.replacePriceList(priceBookId, priceList);
            return priceList;
        });
    }

    public Completable pushRoomHistory(RoomHistoryPush roomHistoryPush) {
        return serverApi.pushRoomHistory(roomHistoryPush);
    }

    /** Keeps a room history on the device until the next sync sends it. */
    public Observable<Long> insertOfflineRoomHistory(RoomHistory roomHistory) {
        return Observable.fromCallable(() -> databaseHelper.insertOfflineRoomHistory(roomHistory));
    }

    /** Sends the room histories kept on the device; they are forgotten once the server has them. */
    public Completable sendOfflineRoomHistories() {
        return Observable.fromCallable(databaseHelper::getOfflineRoomHistories)
                .filter(histories -> !histories.isEmpty())
                .flatMapCompletable(histories -> serverApi.pushRoomHistory(new RoomHistoryPush(new ArrayList<>(histories.values())))
                        .doOnComplete(() -> databaseHelper.removeOfflineRoomHistories(histories.keySet())))
                .onErrorComplete();
    }

    /** A message to the staff's app. */
    public Completable paymentSendMessage(String title, String content) {
        return serverApi.sendMessage(new ServerApi.Message(title, content));
    }

    /** The partner groups of the type (1: customers). */
    public Observable<List<PartnerGroup>> getPartnerGroup(int type) {
        return serverApi.getPartnerGroups(type).map(ServerApi.Results::getResults);
    }

    public Observable<List<Partner>> getPartners() {
        return getAllPages(skip -> serverApi.getPartners(1, skip), new ArrayList<>());
    }

    public Completable syncProductPromotions() {
        return serverApi.getProductPromotions().doOnNext(r -> databaseHelper.replacePromotions(r.getResults())).ignoreElements();
    }

    // The product search (SearchPresenterV2).

    /** The server's product categories; the device's when it cannot be reached. */
    public ArrayList<Categorie> getFullCategory() {
        return new ArrayList<>(getCategories().onErrorReturn(e -> databaseHelper.getCategories()).blockingFirst());
    }

    /**
     * A page of the server's products of a category (0: every one) whose name or code holds the
     * filter. The search asks for every kind (type 0), the only one the server knows.
     */
    public Observable<OnlinePageProduct> getProductOnline(int categoryId, int type, int top, int skip, String filter) {
        return serverApi.getProductOnline(categoryId, top, skip, filter);
    }

    public Observable<List<Product>> getProduct(int categoryId, String keySearch, int offset, boolean isAll) {
        return getProduct(categoryId, 0, keySearch, offset, isAll);
    }

    /**
     * The same page from the device's products, when the server cannot be reached. The device keeps
     * one kind of product, so type and isAll leave none out.
     */
    public Observable<List<Product>> getProduct(int categoryId, int type, String keySearch, int offset, boolean isAll) {
        return Observable.fromCallable(() -> {
            String key = keySearch.toLowerCase();
            List<Product> found = new ArrayList<>();
            for (Product p : getAllProductFromDb()) {
                if ((categoryId == 0 || p.getCategoryId() == categoryId) && (p.getName() + " " + p.getCode()).toLowerCase().contains(key)) found.add(p);
            }
            return new ArrayList<>(found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE_SIZE, found.size())));
        });
    }

    // Table transfer and table groups.

    /** Moves the orders on the server, then on the device. */
    public Completable changeTable(ServeChangeTableEntities entities) {
        return serverApi.changeTable(entities).andThen(Completable.fromAction(() -> {
            for (ChangeTable c : entities.getList()) {
                updateServerEventTransaction(moveServerEvent(c.getTableIdOld(), c.getTableTypeOld(), c.getTableIdNew(), c.getTableTypeNew()));
            }
        }));
    }

    /** Keeps the table change on the device, for the next sync to make on the server. */
    public void sendServeChangeTableEntitiesOffline(ServeChangeTableEntities entities) {
        databaseHelper.queueChangeTable(entities);
    }

    /** Sends the table changes kept on the device, in order; one the server refuses is dropped. */
    public Completable sendOfflineChangeTables() {
        return Observable.fromCallable(databaseHelper::getQueuedChangeTables)
                .flatMapIterable(Map::entrySet)
                .concatMapCompletable(e -> serverApi.changeTable(e.getValue())
                        .onErrorResumeNext(error -> error instanceof HttpException && ((HttpException) error).code() != 401
                                ? Completable.complete() : Completable.error(error))
                        .doOnComplete(() -> databaseHelper.removeQueuedChangeTable(e.getKey())))
                .onErrorComplete();
    }

    /** Moves the order on the device; it waits to be sent under its new table, after the queued change. */
    public Observable<ServerEvents> changeTableOffline(int idOld, String typeOld, int idNew, String typeNew) {
        return Observable.fromCallable(() -> {
            databaseHelper.removeQueuedServerEvent(idOld + "_" + typeOld);
            ServerEvents moved = moveServerEvent(idOld, typeOld, idNew, typeNew);
            databaseHelper.queueServerEvent(moved);
            return moved;
        });
    }

    public Observable<ServerEvents> insertOrUpdateServerEventWhenChangeTable(ServerEvents serverEvents, Function0<Unit> done) {
        return Observable.fromCallable(() -> {
            updateServerEventTransaction(serverEvents);
            done.invoke();
            return serverEvents;
        });
    }

    /** Takes the order off the old table on the device and gives it the new table; it is stored after. */
    private synchronized ServerEvents moveServerEvent(int idOld, String typeOld, int idNew, String typeNew) {
        ServerEvents order = getOneServerEvent(idOld, typeOld).blockingFirst();
        if (order.getRoomId() == -1) throw new IllegalStateException("No order at " + idOld + "_" + typeOld);
        databaseHelper.removeServerEvent(order.getRowKey());
        getCurrentMapServerEvent().get(idOld).remove(order);
        order.setRowKey(idNew + "_" + typeNew);
        order.setRoomId(idNew);
        order.setPosition(typeNew);
        JsonContent content = order.getJsonContent();
        content.setRoomId(idNew);
        content.setRoomName(roomName(idNew));
        content.setPos(typeNew);
        order.setJsonContentString(content.toString());
        return order;
    }

    private String roomName(int roomId) {
        for (Room room : databaseHelper.getRooms(0, "")) if (room.getId() == roomId) return Objects.toString(room.getName(), "");
        return "";
    }

    /** A table change slip for each kitchen printer of the order's lines. */
    public Observable<PrintTransform> mapToPrintChangeTable(ChangeTable c, List<Product> orderDetails) {
        return Observable.fromIterable(orderDetails).map(p -> p.getPriceConfig() != null ? p.getPriceConfig() : p.getPrinter())
                .distinct().defaultIfEmpty("").map(printer -> new PrintTransform(getCurrentUserName(), roomName(c.getTableIdOld()),
                        c.getTableTypeOld(), roomName(c.getTableIdNew()), c.getTableTypeNew(), printer));
    }

    /** The table groups stored on the device. */
    public Observable<List<RoomGroup>> getRoomGroups() {
        return Observable.fromCallable(databaseHelper::getRoomGroups);
    }

    public Completable syncRoomGroups() {
        return serverApi.getRoomGroups().doOnNext(r -> databaseHelper.replaceRoomGroups(r.getResults())).ignoreElements();
    }

    /** Creates the group on the server; emits it as the server keeps it. */
    public Observable<RoomGroup> addNewRoomGroup(RoomGroup roomGroup) {
        return serverApi.addRoomGroup(roomGroup);
    }

    public Observable<RoomGroup> insertRoomGroup(RoomGroup roomGroup) {
        return Observable.fromCallable(() -> {
            databaseHelper.insertRoomGroup(roomGroup);
            return roomGroup;
        });
    }

    // Customers (the customer screen).

    public Observable<Partner> insertOrUpdatePartner(PartnerOnline partner, double compareDebt, int comparePoint) {
        return serverApi.savePartner(new ServerApi.PartnerSave(partner, compareDebt, comparePoint));
    }

    public Completable deletePartner(int id) {
        return serverApi.deletePartner(id);
    }

    public Observable<PartnerGroup> addPartnerGroup(PartnerGroup group) {
        return serverApi.addPartnerGroup(group);
    }

    // Payment (PayActivity) and invoices.

    /** The surcharge named last, a new copy on each read; null before any. */
    public AdditionalService getLastAdditionalService() {
        return preferencesHelper.getLastAdditionalService();
    }

    public void putLastAdditionalService(AdditionalService additionalService) {
        preferencesHelper.putLastAdditionalService(additionalService);
    }

    /** What the order comes to: its lines less its discount, with the shipping and the surcharges. */
    public double calculator(JsonContent json) {
        return json.totalOrderDetail(false) - json.getDiscount() + json.getSafeShippingCost() + json.getTotalAdditionalServices();
    }

    /** Pays the order; its table is then free on the server and on the device. */
    public Observable<Result> pay(PaymentData data) {
        JsonContent json = data.getJsonContent();
        String rowKey = json.getSafeRoomId() + "_" + json.getPos();
        return serverApi.pay(data).doOnNext(result -> {
            databaseHelper.deleteServerEvent(rowKey);
            List<ServerEvents> events = getCurrentMapServerEvent().get(json.getSafeRoomId());
            if (events != null) events.removeIf(it -> it.getRowKey().equals(rowKey));
        });
    }

    public Observable<List<Result>> getInvoices() {
        return serverApi.getInvoices().map(ServerApi.Results::getResults);
    }

    /** The order's lines that the stock cannot cover; none when all can be sold. */
    public Observable<List<Product>> checkQuantityAvailabilities(JsonContent json) {
        return serverApi.checkQuantityAvailabilities(new ServerApi.OrderLines(json.getOrderDetails())).map(ServerApi.Results::getResults);
    }

    /** The customer earns the points of the order paid. */
    public Completable updatePartner(int partnerId, double total) {
        return serverApi.updatePartner(new ServerApi.PartnerPayment(partnerId, total));
    }
}
