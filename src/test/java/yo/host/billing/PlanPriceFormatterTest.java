/*
 * Checks how a yearly price in micros is shown as a monthly share and as a saving against the
 * monthly product, including rounding, a currency code it does not know, and a free monthly plan.
 */
package yo.host.billing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.billing.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class PlanPriceFormatterTest {

    /**
     * A fixed ProductInfo with only its price in micros and its currency code varying; the other
     * strings are empty and there is no introductory price.
     */
    private static ProductInfo product(long micros, String currency) {
        return new ProductInfo() {
            public String getSku() { return "unlimited_monthly"; }
            public long getPriceAmountMicros() { return micros; }
            public String getTitle() { return ""; }
            public String getDescription() { return ""; }
            public String getPrice() { return ""; }
            public String getPriceCurrencyCode() { return currency; }
            public String getIntroductoryPrice() { return null; }
        };
    }

    @Test
    public void showsTheMonthlyShareOfAYearlyPrice() {
        // 59,990,000 micros a year / 12 = 4.999 a month, shown as $5.00.
        assertEquals("$5.00", PlanPriceFormatter.formatPrice(product(4_990_000L, "USD"), 59_990_000L));
        // 50,000,000 / 12 = 4.1666…, rounded to $4.17.
        assertEquals("$4.17", PlanPriceFormatter.formatPrice(product(4_990_000L, "USD"), 50_000_000L));
        // From 10 a month on, no decimals
        assertEquals("$12", PlanPriceFormatter.formatPrice(product(4_990_000L, "USD"), 143_880_000L));
        // An unknown code falls back to dollars
        assertEquals("$2.50", PlanPriceFormatter.formatPrice(product(1_000_000L, "XYZ"), 30_000_000L));
    }

    @Test
    public void showsTheSavingOfTheYearlyPlan() {
        // Twelve months at 4.99 cost 59.88; 1 − 35.99 / 59.88 ≈ 0.399, so the saving is 40%.
        assertEquals("Save 40%", PlanPriceFormatter.formatSavings(product(4_990_000L, "USD"), 35_990_000L));
        // Twelve months at 1.00 cost 12, and the yearly price is 24: 1 − 24 / 12 = −1, so the
        // negative saving is shown as it comes out.
        assertEquals("Save -100%", PlanPriceFormatter.formatSavings(product(1_000_000L, "USD"), 24_000_000L));
        // A free monthly plan has no saving to show
        assertEquals("", PlanPriceFormatter.formatSavings(product(0L, "USD"), 35_990_000L));
    }
}
