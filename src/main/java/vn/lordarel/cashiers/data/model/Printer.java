package vn.lordarel.cashiers.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * A printer setting: its kind (a PrintType value), its width in dots (for the label printer the
 * label size in mm packed as width * 100 + height) and its device (the Bluetooth address).
 */
public class Printer {
    @SerializedName("Id")
    private int id;
    @SerializedName("Size")
    private int size;
    @SerializedName("Value")
    private String value = "";

    public Printer() {
    }

    public Printer(int id, int size) {
        this.id = id;
        this.size = size;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
