/*
 * Matches a store product whose sku equals the purchase store's monthly sku via Strings.equal;
 * throws when no item is set.
 */
package yo.host.ui.options

import app.billing.ProductInfo as StoreProduct
import app.util.Strings
import rs.lib.mp.util.ListUtil
import yo.host.billing.PurchaseStore

class MonthPlanFilter(private val purchaseStore: PurchaseStore): ListUtil.Filter<StoreProduct>() {
    override fun matches(): Boolean {
        return Strings.equal(purchaseStore.monthlySku, this.item!!.sku)
    }
}
