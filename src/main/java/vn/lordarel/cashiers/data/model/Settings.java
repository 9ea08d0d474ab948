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

    /** How VAT is taken: 0 a rate on the order, 1 each product's own rate, 2 prices include it. */
    @SerializedName("VATMethod")
    public int VATMethod;
    /** The VAT rate in percent, for method 0. */
    @SerializedName("VAT")
    private double vat;
    /** What one point is worth when it pays. */
    @SerializedName("PointToValue")
    private float pointToValue;

    public double getVat() {
        return vat;
    }

    public void setVat(double vat) {
        this.vat = vat;
    }

    public float getPointToValue() {
        return pointToValue;
    }

    public void setPointToValue(float pointToValue) {
        this.pointToValue = pointToValue;
    }

    public void setExcludeOrderDiscount(boolean excludeOrderDiscount) {
        this.excludeOrderDiscount = excludeOrderDiscount;
    }

    public void setExcludeProductDiscount(boolean excludeProductDiscount) {
        this.excludeProductDiscount = excludeProductDiscount;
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

    @SerializedName("QrCodeEnable")
    private Boolean qrCodeEnable = false;
    @SerializedName("QrCodeMerchant")
    private String qrCodeMerchant;

    /** Payments by bank QR code are turned on. */
    public Boolean getQrCodeEnable() {
        return qrCodeEnable;
    }

    /** The shop's merchant at the bank QR gateway; null when it has none. */
    public String getQrCodeMerchant() {
        return qrCodeMerchant;
    }
}
