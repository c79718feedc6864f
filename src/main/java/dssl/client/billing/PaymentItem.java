/*
 * Holds the title, subtitle and price strings shown for one product row.
 */
package dssl.client.billing;

public class PaymentItem {

    public final String title;
    public final String subtitle;
    public final String price;

    public PaymentItem(String title, String subtitle, String price) {
        this.title = title;
        this.subtitle = subtitle;
        this.price = price;
    }

    public PaymentItem(BillingPossiblePurchaseEntity product) {
        // Keeps only the text before the first " (", e.g. "Plan A (App)" becomes "Plan A"; the
        // price below becomes e.g. "4.99 (USD)".
        this.title = product.title.split(" \\(")[0];
        this.subtitle = product.description;
        this.price = product.price + " (" + product.price_currency_code + ")";
    }
}
