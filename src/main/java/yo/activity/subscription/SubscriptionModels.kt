/*
 * Data for the subscription screen: promo pages, and plan rows whose texts and product are filled
 * in after creation and whose renew date is worked out from the period.
 */
package yo.activity.subscription

import app.billing.ProductInfo
import java.util.Calendar
import java.text.DateFormat

/** How long one payment lasts. */
enum class BillingPeriod {
    LIFETIME, MONTH, YEAR
}

/** One page of the promo pager. */
class SubscriptionItem(val iconRes: Int, val title: String, val description: String)

/** One plan row of the picker: texts shown, the store product behind it, and whether it can be bought. */
class SubscriptionVariant(val period: BillingPeriod) {
    var duration: String = ""
    var price: String = ""
    var oldPrice: String = ""
    var summary: String = ""
    var skuItem: ProductInfo? = null
    var isAvailable: Boolean = false

    /** The store product whose terms the rules text describes. */
    val details: ProductInfo?
        get() = skuItem

    /** The date the plan renews on when bought today: one period from now. */
    val renewDate: String
        get() {
            val calendar = Calendar.getInstance()
            when (period) {
                // Calendar.add clamps to the end of the month, so day 31 plus one MONTH lands on
                // the last day of a shorter month; the result is formatted in the default locale's
                // medium style.
                BillingPeriod.MONTH -> calendar.add(Calendar.MONTH, 1)
                BillingPeriod.YEAR -> calendar.add(Calendar.YEAR, 1)
                // LIFETIME never renews, so it returns an empty string before any formatting.
                BillingPeriod.LIFETIME -> return ""
            }
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.time)
        }
}
