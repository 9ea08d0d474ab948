package vn.lordarel.cashiers.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * The shop's settings that come with the session.
 */
public class Settings {
    @SerializedName("ExcludeOrderDiscount")
    private boolean excludeOrderDiscount;
    @SerializedName("ExcludeProductDiscount")
    private boolean excludeProductDiscount;
    @SerializedName("ValueToPoint")
    private double valueToPoint;

    /** No points for an order with a discount. */
    public boolean getExcludeOrderDiscount() {
        return excludeOrderDiscount;
    }

    /** No points for a line with a discount. */
    public boolean getExcludeProductDiscount() {
        return excludeProductDiscount;
    }

    /** The amount that earns one point. */
    public double getValueToPoint() {
        return valueToPoint;
    }

    @SerializedName("ElectronicWeightCodeLength")
    private Integer electronicWeightCodeLength;
    @SerializedName("ElectronicWeightPrefixes")
    private String electronicWeightPrefixes;

    /** Scale labels: the digits of the product code after the prefix; null when the shop uses none. */
    public Integer getElectronicWeightCodeLength() {
        return electronicWeightCodeLength;
    }

    /** Scale labels: the prefixes that mark them, comma separated ("21,22"). */
    public String getElectronicWeightPrefixes() {
        return electronicWeightPrefixes;
    }
}
