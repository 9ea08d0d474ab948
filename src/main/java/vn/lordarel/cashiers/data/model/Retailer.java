/*
 * Holds the signed-in shop as the session sends it. Gson fills the fields through the default
 * constructor, and there are no setters, so a text field absent from the JSON stays an empty
 * string.
 */
package vn.lordarel.cashiers.data.model;

import com.google.gson.annotations.SerializedName;

public class Retailer {
    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name = "";
    @SerializedName("Logo")
    private String logo = "";
    @SerializedName("Address")
    private String address = "";
    @SerializedName("Phone")
    private String phone = "";

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }
}
