/*
 * Holds one sellable product's display fields as strings, taken from a Play SkuDetails or set
 * directly, and orders products by price. The Gson names let the same fields be read from or
 * written to JSON. Only the SkuDetails constructor keeps the SkuDetails itself, so getSkuDetails
 * returns null for entities built with the other constructors.
 */
package dssl.client.billing;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.annotations.SerializedName;

public class BillingPossiblePurchaseEntity implements Comparable<BillingPossiblePurchaseEntity> {

    @SerializedName("productId")
    public String productId;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("price")
    public String price;

    @SerializedName("price_amount_micros")
    public String price_amount_micros;

    @SerializedName("price_currency_code")
    public String price_currency_code;

    private SkuDetails skuDetails;

    public BillingPossiblePurchaseEntity() {
        super();
    }

    public BillingPossiblePurchaseEntity(String productId, String title, String description, String price, String price_amount, String price_currency_code) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.price = price;
        this.price_amount_micros = price_amount;
        this.price_currency_code = price_currency_code;
    }

    public BillingPossiblePurchaseEntity(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        productId = skuDetails.getSku();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
        price = skuDetails.getPrice();
        // Micros are stored as decimal text, for example 1990000 for a price of 1.99, so compareTo
        // has to parse them back.
        price_amount_micros = Long.toString(skuDetails.getPriceAmountMicros());
        price_currency_code = skuDetails.getPriceCurrencyCode();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass equality means a subclass instance never equals a base instance. The SkuDetails
        // is not compared, so two entities with the same six fields are equal however they were
        // built. All six fields must be non-null here and in hashCode, or a NullPointerException
        // follows.
        if (o == null || getClass() != o.getClass()) return false;
        BillingPossiblePurchaseEntity that = (BillingPossiblePurchaseEntity) o;
        if (!productId.equals(that.productId)) return false;
        if (!title.equals(that.title)) return false;
        if (!description.equals(that.description)) return false;
        if (!price.equals(that.price)) return false;
        if (!price_amount_micros.equals(that.price_amount_micros)) return false;
        return price_currency_code.equals(that.price_currency_code);
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with the usual 31 multiplier, so equal objects
        // always get equal hashes.
        int result = productId.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + price.hashCode();
        result = 31 * result + price_amount_micros.hashCode();
        result = 31 * result + price_currency_code.hashCode();
        return result;
    }

    @Override
    public int compareTo(BillingPossiblePurchaseEntity o) {
        // Orders by price only, cheapest first: "990000" against "1990000" gives a negative
        // result. Entities with the same price compare as 0 even when equals is false. A null or
        // non-numeric micros string throws NumberFormatException.
        return Long.compare(Long.valueOf(price_amount_micros), Long.valueOf(o.price_amount_micros));
    }
}
