package vn.lordarel.cashiers.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the server tells of the signed-in session: who, which shop, which branch, and its settings.
 */
public class Session {
    @SerializedName("CurrentUser")
    private User currentUser = new User();
    @SerializedName("CurrentRetailer")
    private Retailer currentRetailer = new Retailer();
    @SerializedName("CurrentBranchId")
    private int currentBranchId;
    @SerializedName("Branchs")
    private List<Branch> branchs = new ArrayList<>();
    @SerializedName("Settings")
    private Settings settings = new Settings();

    public User getCurrentUser() {
        return currentUser;
    }

    public Retailer getCurrentRetailer() {
        return currentRetailer;
    }

    public int getCurrentBranchId() {
        return currentBranchId;
    }

    public List<Branch> getBranchs() {
        return branchs;
    }

    public Settings getSettings() {
        return settings;
    }

    @SerializedName("Accounts")
    private List<Account> accounts = new ArrayList<>();

    /** The shop's payment accounts (bank, card...). */
    public List<Account> getAccounts() {
        return accounts;
    }

    @SerializedName("PermissionMap")
    private Map<String, Boolean> permissionMap = new HashMap<>();

    /** The signed-in user's rights, such as "Voucher_Create": true. */
    public Map<String, Boolean> getPermissionMap() {
        return permissionMap;
    }
}
