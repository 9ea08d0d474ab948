package vn.lordarel.cashiers.data.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import kotlin.Pair;
import vn.lordarel.cashiers.R;
import vn.lordarel.cashiers.data.model.AdditionalService;
import vn.lordarel.cashiers.data.model.PrintCookCache;
import vn.lordarel.cashiers.data.model.Printer;
import vn.lordarel.cashiers.data.model.Printer365;
import vn.lordarel.cashiers.data.model.Retailer;
import vn.lordarel.cashiers.data.model.Session;
import vn.lordarel.cashiers.data.model.User;
import vn.lordarel.cashiers.print.PrintType;
import vn.lordarel.cashierspos365.injection.ApplicationContext;

/**
 * The app's settings and the signed-in session, in SharedPreferences; objects are kept as JSON.
 */
@Singleton
public class PreferencesHelper {
    private static final String PREF_FILE_NAME = "cashiers_pref_file";
    private static final String PREF_KEY_HOST_NAME = "PREF_KEY_HOST_NAME";
    private static final String PREF_KEY_LAST_HOST_NAME = "PREF_KEY_LAST_HOST_NAME";
    private static final String PREF_KEY_SESSION_ID = "PREF_KEY_SESSION_ID";
    private static final String PREF_KEY_SESSION_SETTING = "PREF_KEY_SESSION_SETTING";
    private static final String PREF_KEY_BRANCH_OFF_ID = "PREF_KEY_BRANCH_OFF_ID";

    private final SharedPreferences mPref;
    private final Gson gson = new Gson();

    @Inject
    public PreferencesHelper(@ApplicationContext Context context) {
        mPref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    private <T> T getObject(String key, Class<T> type) {
        String json = mPref.getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }

    private void putObject(String key, Object value) {
        mPref.edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }

    /** The server's host, as typed at sign-in. */
    public String getHostName() {
        return mPref.getString(PREF_KEY_HOST_NAME, "");
    }

    public void setHostName(String hostName) {
        mPref.edit().putString(PREF_KEY_HOST_NAME, hostName).apply();
    }

    /** The domain of the host (from its first dot on); the product's own domain is reached by https. */
    public String getLastHostName() {
        return mPref.getString(PREF_KEY_LAST_HOST_NAME, "");
    }

    public void setLastHostName(String lastHostName) {
        mPref.edit().putString(PREF_KEY_LAST_HOST_NAME, lastHostName).apply();
    }

    public String getSessionId() {
        return mPref.getString(PREF_KEY_SESSION_ID, "");
    }

    public void setSessionId(String sessionId) {
        mPref.edit().putString(PREF_KEY_SESSION_ID, sessionId).apply();
    }

    public boolean isSignedIn() {
        return !getSessionId().isEmpty() && mPref.contains(PREF_KEY_SESSION_SETTING);
    }

    public Session getSessionSetting() {
        Session session = getObject(PREF_KEY_SESSION_SETTING, Session.class);
        return session == null ? new Session() : session;
    }

    public void putSessionSetting(Session session) {
        putObject(PREF_KEY_SESSION_SETTING, session);
    }

    public User getCurrentUser() {
        return getSessionSetting().getCurrentUser();
    }

    /**
     * The branch chosen last by each user of each shop, as cookies "Branch_retailer_user" = branch
     * id, so that signing in again opens the same branch.
     */
    private Map<String, String> getBranchOffIds() {
        return gson.fromJson(mPref.getString(PREF_KEY_BRANCH_OFF_ID, "{}"),
                new TypeToken<LinkedHashMap<String, String>>() { }.getType());
    }

    public List<Pair<String, String>> getCurrentBranchOffId() {
        Map<String, String> branches = getBranchOffIds();
        List<Pair<String, String>> pairs = new ArrayList<>();
        for (Map.Entry<String, String> entry : branches.entrySet()) {
            pairs.add(new Pair<>(entry.getKey(), entry.getValue()));
        }
        return pairs;
    }

    public void putCurrentBranchOffId(int retailerId, int userId, int branchId) {
        Map<String, String> branches = getBranchOffIds();
        branches.put("Branch_" + retailerId + "_" + userId, String.valueOf(branchId));
        mPref.edit().putString(PREF_KEY_BRANCH_OFF_ID, gson.toJson(branches)).apply();
    }

    /** Forgets the session; the host and the chosen branches stay for the next sign-in. */
    public void clearSession() {
        mPref.edit().remove(PREF_KEY_SESSION_ID).remove(PREF_KEY_SESSION_SETTING).apply();
    }

    private static final String PREF_KEY_CURRENCY_VND = "PREF_KEY_CURRENCY_VND";
    private static final String PREF_KEY_PRINT_INFORMATION_NAME = "PREF_KEY_PRINT_INFORMATION_NAME";
    private static final String PREF_KEY_PRINT_INFORMATION_ADDRESS = "PREF_KEY_PRINT_INFORMATION_ADDRESS";
    private static final String PREF_KEY_PRINT_INFORMATION_PHONE = "PREF_KEY_PRINT_INFORMATION_PHONE";
    private static final String PREF_KEY_PRINT_INFORMATION_FOOTER = "PREF_KEY_PRINT_INFORMATION_FOOTER";
    private static final String PREF_KEY_PRINTER = "PREF_KEY_PRINTER_";
    private static final String PREF_KEY_PRINT_HIDDEN_MODE = "PREF_KEY_PRINT_HIDDEN_MODE";
    private static final String PREF_KEY_PRINT_COOK_CACHE = "PREF_KEY_PRINT_COOK_CACHE";
    private static final String PREF_KEY_PRINT_TWO_FOR_COOK = "PREF_KEY_PRINT_TWO_FOR_COOK";
    private static final String PREF_KEY_HTML_PRINT_COOK = "PREF_KEY_HTML_PRINT_COOK";
    /** Dots across an 80 mm roll at 203 dpi. */
    private static final int DEFAULT_PRINTER_SIZE = 576;
    /** A 50 x 30 mm label, as width * 100 + height. */
    private static final int DEFAULT_TEMP_SIZE = 5030;
    /**
     * The kitchen ticket: the row between the two Body Table markers is repeated for each line.
     */
    private static final String DEFAULT_HTML_PRINT_COOK = "<!DOCTYPE html>\n"
            + "<html lang=\"vi\">\n"
            + "<head>\n"
            + "<meta charset=\"UTF-8\">\n"
            + "<style>\n"
            + "body {width: 76mm; margin: 0; font-family: sans-serif; font-size: 15px;}\n"
            + "table {width: 100%; border-collapse: collapse;}\n"
            + "td {padding: 2px 0; vertical-align: top;}\n"
            + "</style>\n"
            + "</head>\n"
            + "<body>\n"
            + "<div style=\"text-align: center; font-size: 20px;\"><b>PHIẾU CHẾ BIẾN #{STT_Don_Hang}</b></div>\n"
            + "<div style=\"text-align: center;\"><span {Lien_Check}>{Lien}</span></div>\n"
            + "<div style=\"font-size: 18px;\"><b>{Ten_Phong_Ban}</b></div>\n"
            + "<div>Giờ: {Gio_Hien_Tai}</div>\n"
            + "<div>Nhân viên: {Nhan_Vien}</div>\n"
            + "<div {Ma_Don_Hang_Check}>Mã đơn hàng: {Ma_Don_Hang}</div>\n"
            + "<table>\n"
            + "<tr><td><b>Tên món</b></td><td style=\"text-align: right;\"><b>SL</b></td></tr>\n"
            + "<!--Body Table-->\n"
            + "<tr><td style=\"{So_Luong_Check}\">{STT_Hang_Hoa}. {Ten_Hang_Hoa}<i>{Ghi_Chu_Hang_Hoa}</i></td>"
            + "<td style=\"text-align: right; {So_Luong_Check}\">{So_Luong} {DVT_Hang_Hoa}</td></tr>\n"
            + "<!--Body Table-->\n"
            + "</table>\n"
            + "</body>\n"
            + "</html>\n";

    /** Amounts in VND are whole numbers. */
    public boolean checkCurrencyVnd() {
        return mPref.getBoolean(PREF_KEY_CURRENCY_VND, true);
    }

    /** The shop's name on printed documents; the shop's own until another is set. */
    public String getPrintInformationName() {
        return mPref.getString(PREF_KEY_PRINT_INFORMATION_NAME, getSessionSetting().getCurrentRetailer().getName());
    }

    public String getPrintInformationAddress() {
        return mPref.getString(PREF_KEY_PRINT_INFORMATION_ADDRESS, getSessionSetting().getCurrentRetailer().getAddress());
    }

    public String getPrintInformationPhone() {
        return mPref.getString(PREF_KEY_PRINT_INFORMATION_PHONE, getSessionSetting().getCurrentRetailer().getPhone());
    }

    /** The closing line of a bill. */
    public String getPrintInformationFooter(Resources res) {
        return mPref.getString(PREF_KEY_PRINT_INFORMATION_FOOTER, res.getString(R.string.cam_on_hen_gap_lai));
    }

    /**
     * The printer set under name ("" the cashier's, a kitchen printer's name, "Temp" the label
     * printer's); a Bluetooth printer when none is set. A new object on each call.
     */
    public Printer getPrinterWaitForConfirmation(String name) {
        Printer printer = getObject(PREF_KEY_PRINTER + name, Printer.class);
        return printer != null ? printer
                : new Printer(PrintType.BLUETOOTH_PRINT.getValue(), "Temp".equals(name) ? DEFAULT_TEMP_SIZE : DEFAULT_PRINTER_SIZE);
    }

    public Printer getPrinterWaitForConfirmation() {
        return getPrinterWaitForConfirmation("");
    }

    /** Shown when a job could not be printed and waits to be printed again. */
    public String getMessagePrintFail(Resources res, Printer printer) {
        String message = res.getString(R.string.in_khong_thanh_cong);
        return TextUtils.isEmpty(printer.getValue()) ? message : message + " (" + printer.getValue() + ")";
    }

    /** Print at once the slips that otherwise wait for the print screen. */
    public boolean getPrintHiddenMode() {
        return mPref.getBoolean(PREF_KEY_PRINT_HIDDEN_MODE, false);
    }

    /** The day's count of kitchen tickets. */
    public PrintCookCache getPrintCookCache() {
        PrintCookCache cache = getObject(PREF_KEY_PRINT_COOK_CACHE, PrintCookCache.class);
        return cache == null ? new PrintCookCache() : cache;
    }

    public void putPrintCookCache(PrintCookCache cache) {
        putObject(PREF_KEY_PRINT_COOK_CACHE, cache);
    }

    /** Two copies of each kitchen ticket. */
    public boolean getPrintTwoForCook() {
        return mPref.getBoolean(PREF_KEY_PRINT_TWO_FOR_COOK, false);
    }

    /** The kitchen ticket template (HTML). */
    public String getHtmlPrintCook() {
        return mPref.getString(PREF_KEY_HTML_PRINT_COOK, DEFAULT_HTML_PRINT_COOK);
    }

    private static final String PREF_KEY_TEMP_PRINT = "PREF_KEY_TEMP_PRINT";

    /** The label template (HTML or printer commands); "" until one is stored. */
    public String getTempPrint() {
        return mPref.getString(PREF_KEY_TEMP_PRINT, "");
    }

    public void putTempPrint(String tempPrint) {
        mPref.edit().putString(PREF_KEY_TEMP_PRINT, tempPrint).apply();
    }

    /** The printer settings; the label printer is the one set under "Temp". */
    public Printer365 getPrinterSetting() {
        return new Printer365(getPrinterWaitForConfirmation("Temp"));
    }

    public Retailer getCurrentRetailer() {
        return getSessionSetting().getCurrentRetailer();
    }

    public int getCurrentBranchId() {
        return getSessionSetting().getCurrentBranchId();
    }

    private static final String PREF_KEY_CATEGORIES_VERTICAL = "PREF_KEY_CATEGORIES_VERTICAL";
    private static final String PREF_KEY_MENU_ITEM_SIZE = "PREF_KEY_MENU_ITEM_SIZE";
    private static final String PREF_KEY_CURRENCY_UNIT = "PREF_KEY_CURRENCY_UNIT";
    private static final String PREF_KEY_PRODUCT_POSITIONS = "PREF_KEY_PRODUCT_POSITIONS";

    /** On wide screens the product screen shows the categories as a column (else as a grid on top). */
    public boolean getCategoriesVertical() {
        return mPref.getBoolean(PREF_KEY_CATEGORIES_VERTICAL, true);
    }

    public void putCategoriesVertical(boolean vertical) {
        mPref.edit().putBoolean(PREF_KEY_CATEGORIES_VERTICAL, vertical).apply();
    }

    /** Product tile size: 1 small, 2 default, 3 large. */
    public int getMenuItemSize() {
        return mPref.getInt(PREF_KEY_MENU_ITEM_SIZE, 2);
    }

    public void putMenuItemSize(int size) {
        mPref.edit().putInt(PREF_KEY_MENU_ITEM_SIZE, size).apply();
    }

    public String getCurrencyUnit() {
        return mPref.getString(PREF_KEY_CURRENCY_UNIT, "đ");
    }

    /** The product ids in the order the shop saved for the product screen; empty: by id. */
    public List<Integer> getProductPositions() {
        return gson.fromJson(mPref.getString(PREF_KEY_PRODUCT_POSITIONS, "[]"),
                new TypeToken<ArrayList<Integer>>() { }.getType());
    }

    public void putProductPositions(List<Integer> productIds) {
        putObject(PREF_KEY_PRODUCT_POSITIONS, productIds);
    }

    private static final String PREF_KEY_LAST_ADDITIONAL_SERVICE = "PREF_KEY_LAST_ADDITIONAL_SERVICE";
    private static final String PREF_KEY_PRINT_AFTER_PAY = "PREF_KEY_PRINT_AFTER_PAY";
    private static final String PREF_KEY_PRINT_BEFORE_SUCCESSFUL_PAYMENT = "PREF_KEY_PRINT_BEFORE_SUCCESSFUL_PAYMENT";
    private static final String PREF_KEY_SCREEN_SHOP = "PREF_KEY_SCREEN_SHOP";
    private static final String PREF_KEY_HTML_PRINT_INVOICE = "PREF_KEY_HTML_PRINT_INVOICE";
    /**
     * The receipt: the row between the Body Table markers is repeated for each line, the one between
     * the Body Phu thu markers for each surcharge.
     */
    private static final String DEFAULT_HTML_PRINT_INVOICE = "<!DOCTYPE html>\n"
            + "<html lang=\"vi\"><head><meta charset=\"UTF-8\"><style>"
            + "body {width: 76mm; margin: 0; font-family: sans-serif; font-size: 15px;} table {width: 100%;} td {padding: 2px 0;}"
            + "</style></head><body>\n"
            + "<div style=\"text-align: center;\"><b>{Ten_Cua_Hang}</b><br>{Dia_Chi_Cua_Hang}<br>{Dien_Thoai_Cua_Hang}</div>\n"
            + "<div style=\"text-align: center; font-size: 20px;\"><b>{Loai_Hoa_Don}</b></div>\n"
            + "<div {Ma_Chung_Tu_Check}>{Ma_Chung_Tu}</div>\n"
            + "<div>{Ten_Phong_Ban} - {Ngay}/{Thang}/{Nam}-{Gio}:{Phut}-Ra</div>\n"
            + "<div>Khách hàng: {Ten_Khach_Hang}{Dien_Thoai_Khach_Hang}</div>\n"
            + "<table>\n<!--Body Table-->\n"
            + "<tr><td>{Ten_Hang_Hoa}<i>{Ghi_Chu_Hang_Hoa}</i><br>{So_Luong} x {Don_Gia}</td><td style=\"text-align: right;\">{Thanh_Tien_Hang_Hoa}</td></tr>\n"
            + "<!--Body Table-->\n"
            + "<tr><td>Tiền hàng</td><td style=\"text-align: right;\">{Tong_Truoc_Chiet_Khau}</td></tr>\n"
            + "<tr {Phi_Giao_Hang_Check}><td>Phí giao hàng</td><td style=\"text-align: right;\">{Phi_Giao_Hang}</td></tr>\n"
            + "<!--Body Phu thu-->\n"
            + "<tr><td>{Ten_Phu_Thu} {Phu_Thu%}</td><td style=\"text-align: right;\">{Thanh_Tien_Phu_Thu}</td></tr>\n"
            + "<!--Body Phu thu-->\n"
            + "<tr {Chiet_Khau_Check}><td>Chiết khấu {Chiet_Khau%}</td><td style=\"text-align: right;\">-{Chiet_Khau}</td></tr>\n"
            + "<tr><td><b>Tổng cộng</b></td><td style=\"text-align: right;\"><b>{Tong_Cong}</b></td></tr>\n"
            + "<tr {Excess_Cash_Check}><td>Khách đưa / Tiền thừa</td><td style=\"text-align: right;\">{Tien_Khach_Dua} / {Tien_Thua_Tra_Khach}</td></tr>\n"
            + "<tr><td>{Phuong_Thuc_Thanh_Toan}</td><td></td></tr>\n"
            + "</table>\n<div style=\"text-align: center;\">{Chan_Trang}</div>\n</body></html>\n";

    /** The surcharge named last, a new copy on each read; null before any. */
    public AdditionalService getLastAdditionalService() {
        return getObject(PREF_KEY_LAST_ADDITIONAL_SERVICE, AdditionalService.class);
    }

    public void putLastAdditionalService(AdditionalService additionalService) {
        putObject(PREF_KEY_LAST_ADDITIONAL_SERVICE, additionalService);
    }

    /** The receipt prints as soon as the order is paid. */
    public boolean getPrintAfterPay() {
        return mPref.getBoolean(PREF_KEY_PRINT_AFTER_PAY, true);
    }

    /** A bank QR payment's receipt prints before the bank confirms it. */
    public boolean getPrintBeforeSuccessfulPayment() {
        return mPref.getBoolean(PREF_KEY_PRINT_BEFORE_SUCCESSFUL_PAYMENT, false);
    }

    /** The app sells as a shop (no tables) rather than a restaurant. */
    public boolean isScreenShop() {
        return mPref.getBoolean(PREF_KEY_SCREEN_SHOP, false);
    }

    public String getHtmlPrintInvoice() {
        return mPref.getString(PREF_KEY_HTML_PRINT_INVOICE, DEFAULT_HTML_PRINT_INVOICE);
    }
}
