package yo.host.billing;

import com.android.billingclient.api.SkuDetails;

import app.billing.ProductInfo;

/**
 * Presents a Play Billing SkuDetails as ProductInfo. Every getter reads straight through to the
 * wrapped object.
 */
public final class GoogleSkuDetails implements ProductInfo {
   private final SkuDetails nativeDetails;

   public GoogleSkuDetails(SkuDetails nativeDetails) {
      super();
      this.nativeDetails = nativeDetails;
   }

   @Override
   public String getDescription() {
      return this.nativeDetails.getDescription();
   }

   /**
    * The purchase flow needs the wrapped object to build BillingFlowParams.
    */
   public final SkuDetails getNativeDetails() {
      return this.nativeDetails;
   }

   @Override
   public String getPrice() {
      return this.nativeDetails.getPrice();
   }

   @Override
   public long getPriceAmountMicros() {
      return this.nativeDetails.getPriceAmountMicros();
   }

   @Override
   public String getPriceCurrencyCode() {
      return this.nativeDetails.getPriceCurrencyCode();
   }

   @Override
   public String getTitle() {
      return this.nativeDetails.getTitle();
   }

   @Override
   public String getIntroductoryPrice() {
      return this.nativeDetails.getIntroductoryPrice();
   }

   @Override
   public String toString() {
      return this.nativeDetails.getSku() + " " + this.nativeDetails.getPrice();
   }

   @Override
   public String getSku() {
      return this.nativeDetails.getSku();
   }
}
