package vn.lordarel.cashiers.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import kotlin.Pair;
import vn.lordarel.cashiers.data.model.Session;
import vn.lordarel.cashiers.data.model.User;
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
    public List<Pair<String, String>> getCurrentBranchOffId() {
        Map<String, String> branches = gson.fromJson(mPref.getString(PREF_KEY_BRANCH_OFF_ID, "{}"),
                new TypeToken<LinkedHashMap<String, String>>() { }.getType());
        List<Pair<String, String>> pairs = new ArrayList<>();
        for (Map.Entry<String, String> entry : branches.entrySet()) {
            pairs.add(new Pair<>(entry.getKey(), entry.getValue()));
        }
        return pairs;
    }

    public void putCurrentBranchOffId(int retailerId, int userId, int branchId) {
        Map<String, String> branches = gson.fromJson(mPref.getString(PREF_KEY_BRANCH_OFF_ID, "{}"),
                new TypeToken<LinkedHashMap<String, String>>() { }.getType());
        branches.put("Branch_" + retailerId + "_" + userId, String.valueOf(branchId));
        mPref.edit().putString(PREF_KEY_BRANCH_OFF_ID, gson.toJson(branches)).apply();
    }

    /** Forgets the session; the host and the chosen branches stay for the next sign-in. */
    public void clearSession() {
        mPref.edit().remove(PREF_KEY_SESSION_ID).remove(PREF_KEY_SESSION_SETTING).apply();
    }
}
