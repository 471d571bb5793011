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
    String getPriceCurrencyCode();
    /** The first-period price of an introductory offer; null or empty when there is none. */
    String getIntroductoryPrice();
}
