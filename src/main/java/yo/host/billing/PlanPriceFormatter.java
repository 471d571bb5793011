package yo.host.billing;

import java.text.NumberFormat;
import java.util.Currency;

import app.billing.ProductInfo;

import kotlin.math.MathKt;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.locale.Localization;

public final class PlanPriceFormatter {
   public static final PlanPriceFormatter INSTANCE = new PlanPriceFormatter();

   private PlanPriceFormatter() {
   }

   /**
    * Monthly share of a yearly price in micros. For example, 59,990,000 / 12 / 1,000,000 ≈ 4.999,
    * shown with at most two decimals. Amounts of 10 or more drop decimals: 143,880,000 gives
    * 11.99, shown as about 12.
    */
   public static final String formatPrice(ProductInfo skuDetails, long yearPriceMicros) {
      String currencyCode = skuDetails.getPriceCurrencyCode();
      // Falls back to USD when Currency does not recognize the code.
      Currency currency = Currency.getInstance("USD");

      try {
         currency = Currency.getInstance(currencyCode);
      } catch (IllegalArgumentException e) {
         // Unknown currency code, USD is used
      }

      double monthlyAmount = (double)yearPriceMicros / 12.0 / 1000000.0;
      NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
      currencyFormat.setMaximumFractionDigits(2);
      if(monthlyAmount >= 10.0D) {
         currencyFormat.setMaximumFractionDigits(0);
      }

      currencyFormat.setCurrency(currency);
      String formattedAmount = currencyFormat.format(monthlyAmount);
      // Some locales print the ISO code instead of a symbol, so "USD5.00" becomes "USD 5.00". The
      // length check makes sure a character follows the code.
      int index = formattedAmount.indexOf(currencyCode);
      // Put a space after a three-letter currency code when the amount follows it directly
      if(index != -1
         && currencyCode.length() == 3
         && currencyCode.length() + index < formattedAmount.length()
         && formattedAmount.charAt(index + currencyCode.length()) != ' ') {
         formattedAmount = formattedAmount.replace(currencyCode, currencyCode + " ");
      }

      return formattedAmount;
   }

   /**
    * Percent saved by yearly over twelve monthly payments. Monthly 4,990,000 and yearly 35,990,000
    * give (4.99 − 2.999) / 4.99 ≈ 39.9%, so "Save 40%". The result is negative when yearly costs
    * more.
    */
   public static final String formatSavings(ProductInfo monthSkuDetails, long yearPriceMicros) {
      long monthlyPriceMicros = monthSkuDetails.getPriceAmountMicros();
      // Returns "" after logging, which avoids dividing by zero.
      if(monthlyPriceMicros == 0L) {
         Diagnostics.INSTANCE.logException(new IllegalStateException("monthlyPriceMicros is 0"));
         return "";
      } else {
         double monthlyPrice = (double)monthlyPriceMicros;
         double discount = (monthlyPrice - (double)yearPriceMicros / 12.0) / monthlyPrice * 100.0D;
         if(Double.isNaN(discount)) {
            Diagnostics.INSTANCE.logException(new IllegalStateException("discount is NaN"));
            return "";
         } else {
            int percent = MathKt.roundToInt(discount);
            return Localization.format("Save {0}%", String.valueOf(percent));
         }
      }
   }
}
