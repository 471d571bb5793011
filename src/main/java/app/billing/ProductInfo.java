package app.billing;

/**
 * Product entries as listed by BillingService.getSkuDetails.
 */
public interface ProductInfo {
    String getSku();
    long getPriceAmountMicros();
    String getTitle();
    String getDescription();
    String getPrice();
}
