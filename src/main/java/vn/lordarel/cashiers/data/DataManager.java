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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import io.reactivex.Completable;
import io.reactivex.Observable;
import retrofit2.HttpException;
import vn.lordarel.cashiers.data.local.DatabaseHelper;
import vn.lordarel.cashiers.data.local.PreferencesHelper;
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
import vn.lordarel.cashiers.data.model.ServerEvents;
import vn.lordarel.cashiers.data.model.Session;
import vn.lordarel.cashiers.data.model.SupplierResult;
import vn.lordarel.cashiers.data.remote.ServerApi;

/**
 * The one door of the screens to the data: the server (ServerApi), the device's database
 * (DatabaseHelper) and the settings (PreferencesHelper).
 */
@Singleton
public class DataManager {
    private static final int PAGE_SIZE = 20;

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

    /** Fetches the branch's rooms, products (every page) and orders and stores them on the device. */
    public Completable syncAllData() {
        Completable rooms = serverApi.getRooms().doOnNext(r -> databaseHelper.replaceRooms(r.getResults())).ignoreElements();
        Completable products = getProductPage(0, new ArrayList<>())
                .doOnNext(databaseHelper::replaceProducts).ignoreElements();
        Completable serverEvents = serverApi.getServerEvents().doOnNext(r -> {
            databaseHelper.replaceServerEvents(r.getResults());
            getMapServerEvent(true);
        }).ignoreElements();
        return sendOfflineServerEvents().andThen(rooms).andThen(products).andThen(serverEvents);
    }

    private Observable<List<Product>> getProductPage(int skip, List<Product> products) {
        return serverApi.getProducts(PAGE_SIZE, skip).concatMap(page -> {
            products.addAll(page.getResults());
            return page.getResults().isEmpty() || products.size() >= page.getCount()
                    ? Observable.just(products) : getProductPage(products.size(), products);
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
     * Sends a changed order. When the server cannot be reached, or the session is gone (401), it waits
     * on the device for the next try; one the server refuses (an older version than its own) waits no longer.
     */
    public Completable sendServerEvents(ServerEvents serverEvents) {
        return serverApi.sendServerEvents(serverEvents).ignoreElements()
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
    private static final int PRINT_TEMPLATE_TEMP = 12;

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
}
