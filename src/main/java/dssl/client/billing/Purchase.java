/*
 * Holds one in-app purchase as seven string fields and converts it between the billing library's
 * purchase object, JSON via Gson, and an Android Parcel. The JSON constructors parse into a
 * temporary Purchase with Gson and then copy its seven fields through the copy constructor. Parcel
 * reading and writing must use the same field order. Only the billing-library constructor fills
 * originalJson; the other constructors leave it null. equals and hashCode cover the same seven
 * fields.
 */
package dssl.client.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * Represent an in-app billing purchase.
 *
 */
public class Purchase implements Parcelable {

    /**
     * The serialized names equal the field names, so Gson reads and writes these under keys such
     * as orderId and purchaseToken.
     */
    @Expose
    @SerializedName("orderId")
    public String orderId;
    @Expose
    @SerializedName("packageName")
    public String packageName;
    @Expose
    @SerializedName("productId")
    public String productId;
    @Expose
    @SerializedName("purchaseTime")
    public String purchaseTime;
    @Expose
    @SerializedName("purchaseState")
    public String purchaseState;
    @Expose
    @SerializedName("developerPayload")
    public String developerPayload;
    @Expose
    @SerializedName("purchaseToken")
    public String purchaseToken;

    /**
     * This field has no Gson annotations, but a plain Gson still includes it because it is not
     * transient. toString therefore shows it whenever it is non-null.
     */
    private String originalJson;

    /**
     * Sets every field from its argument as given; originalJson stays null.
     */
    public Purchase(String orderId, String packageName, String productId, String purchaseTime, String purchaseState, String developerPayload, String purchaseToken) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Copies what the billing library reports. purchaseTime is the long turned into a decimal
     * string, so 1500 becomes "1500". purchaseState and developerPayload are set to empty strings
     * rather than null.
     */
    public Purchase(com.android.billingclient.api.Purchase purchase) {
        originalJson = purchase.getOriginalJson();
        orderId = purchase.getOrderId();
        packageName = purchase.getPackageName();
        productId = purchase.getSku();
        purchaseTime = Long.toString(purchase.getPurchaseTime());
        purchaseState = "";
        developerPayload = "";
        purchaseToken = purchase.getPurchaseToken();
    }

    public Purchase(JSONObject object) {
        // Goes through the JSON text of the object, so the same Gson mapping applies.
        this(object.toString());
    }

    public Purchase(String json) {
        // Gson returns null for a null or empty string, and the copy constructor then throws.
        this(new Gson().fromJson(json, Purchase.class));
    }

    public Purchase(Purchase copy) {
        super();
        // Rejects null so that a failed parse is not turned into an object with all fields null.
        if (copy == null) {
            throw new RuntimeException("Empty object not allowed in copy constructor");
        }
        orderId = copy.orderId;
        packageName = copy.packageName;
        productId = copy.productId;
        purchaseTime = copy.purchaseTime;
        purchaseState = copy.purchaseState;
        developerPayload = copy.developerPayload;
        purchaseToken = copy.purchaseToken;
    }

    /**
     * Reads in the exact order writeToParcel writes, so reordering one of them requires the same
     * change in the other.
     */
    public Purchase(Parcel in) {
        orderId = in.readString();
        packageName = in.readString();
        productId = in.readString();
        purchaseTime = in.readString();
        purchaseState = in.readString();
        developerPayload = in.readString();
        purchaseToken = in.readString();
    }

    public String toOriginalJson() {
        return originalJson;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(packageName);
        dest.writeString(productId);
        dest.writeString(purchaseTime);
        dest.writeString(purchaseState);
        dest.writeString(developerPayload);
        dest.writeString(purchaseToken);
    }

    /**
     * Android uses this creator to rebuild Purchase objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>() {
        @Override
        public Purchase createFromParcel(Parcel p) {
            return new Purchase(p);
        }

        @Override
        public Purchase[] newArray(int size) {
            // The array holds nulls until the caller fills it.
            return new Purchase[size];
        }
    };

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Purchase))
            return false;
        Purchase anotherPurchase = (Purchase) other;
        if (!orderId.equals(anotherPurchase.orderId))
            return false;
        if (!packageName.equals(anotherPurchase.packageName))
            return false;
        if (!productId.equals(anotherPurchase.productId))
            return false;
        if (!purchaseTime.equals(anotherPurchase.purchaseTime))
            return false;
        if (!purchaseState.equals(anotherPurchase.purchaseState))
            return false;
        // developerPayload is the one field where null on both sides counts as equal.
        if (developerPayload != null ?
                !developerPayload.equals(anotherPurchase.developerPayload) :
                anotherPurchase.developerPayload != null)
            return false;
        if (!purchaseToken.equals(anotherPurchase.purchaseToken))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Folds the same seven fields as equals with the usual multiplier of 31; a null payload
        // adds 0, so equal objects still hash alike.
        result = orderId.hashCode();
        result = 31 * result + packageName.hashCode();
        result = 31 * result + productId.hashCode();
        result = 31 * result + purchaseTime.hashCode();
        result = 31 * result + purchaseState.hashCode();
        result = 31 * result + (developerPayload != null ? developerPayload.hashCode() : 0);
        result = 31 * result + purchaseToken.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Default Gson leaves null fields out of the output.
        return new Gson().toJson(this);
    }
}
