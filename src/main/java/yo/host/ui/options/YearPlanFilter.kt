package yo.host.ui.options

import core.lib.billing.store.StoreProduct
import core.lib.text.Strings
import core.lib.util.ListUtil
import yo.host.billing.PurchaseStore

/**
 * Matches the store product whose sku equals the yearly sku; item must be set beforehand.
 */
class YearPlanFilter(private val purchaseStore: PurchaseStore): ListUtil.Filter<StoreProduct>() {
    override fun matches(): Boolean {
        return Strings.equal(purchaseStore.yearlySku, this.item!!.sku)
    }

}
