/*
 * Holds the signed-in user from the session. Gson fills the fields through the default
 * constructor, so a text field absent from the JSON stays empty and isAdmin stays false.
 */
package vn.lordarel.cashiers.data.model;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name = "";
    @SerializedName("UserName")
    private String userName = "";
    @SerializedName("IsAdmin")
    private boolean isAdmin;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    /** An administrator has every right, whatever the permission map says. */
    public boolean isAdmin() {
        return isAdmin;
    }
}
