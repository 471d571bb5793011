/*
 * Builds the subscription offers (yearly, monthly and lifetime) from the billing model's products
 * and shows each one as an inflated row. Clicking a row or its radio button keeps the two in step,
 * and Next passes the chosen offer to the purchase handler. On creation the code loads the offers,
 * inflates the rows with showVariants, then fills them and clicks the current choice with
 * refreshSelection. reloadVariants rebuilds the offer objects and refills the rows already on
 * screen. Rows, radios and offers are matched by list position, so all three lists must be built
 * in the same order. Sale mode cuts the list to the yearly offer, priced at its introductory
 * amount.
 */
package yo.activity.subscription

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.children
import rs.lib.mp.Log2
import app.util.Strings
import rs.lib.android.view.ViewUtil as TypefaceUtil
import app.billing.ProductInfo as SkuItem
import app.billing.Purchase as Subscription
import rs.lib.android.fragment.BaseFragment
import rs.lib.mp.io.StreamUtil
import com.android.billingclient.api.SkuDetails
import yo.host.billing.GoogleSkuDetails
import org.json.JSONArray
import org.json.JSONException
import rs.lib.mp.locale.Localization
import yo.app.R
import yo.host.HostApp
import yo.host.billing.PlanPriceFormatter
import yo.host.billing.PurchaseStore as SubscriptionModel
import yo.host.model.AppStore
import yo.host.model.PlatformInfo
import java.io.IOException

class SubscriptionPickerFragment : BaseFragment() {

    init {
        setLogTag("SubscriptionPickerFragment")
    }



    /**
     * Assigned in doCreateView, so findButton, showVariants and refreshSelection only work after
     * the view has been created.
     */
    private lateinit var root: ViewGroup
    /**
     * A position in this list is taken as the position in variants, so selectRadio picks
     * variants[i] for the i-th radio.
     */
    private val radioButtons = ArrayList<RadioButton>()
    private val variantViews = ArrayList<View>()
    /**
     * Rebuilt by loadVariants in the fixed order YEAR, MONTH, LIFETIME. Sale mode keeps only YEAR,
     * and the Huawei store drops LIFETIME.
     */
    private var variants: MutableList<SubscriptionVariant> = ArrayList()
    private var variantListener: ((variant: SubscriptionVariant)->kotlin.Unit)? = null
    private var purchaseHandler: ((variant: SubscriptionVariant)->kotlin.Unit)? = null
    /**
     * Stays null until the first click. refreshSelection uses its period to pick the same offer
     * again after the list is rebuilt.
     */
    private var selectedVariant: SubscriptionVariant? = null

    /**
     * Wires only the first RadioButton child of radio_container. A row without one adds nothing to
     * radioButtons but is still added to variantViews.
     */
    private fun bindVariantView(view: View) {
        // Only the first radio button inside the container is wired up
        view.findViewById<ViewGroup>(R.id.radio_container)?.children?.firstOrNull { it is RadioButton }?.let {
            check(it is RadioButton)
            val radioButton = it
            radioButton.setOnClickListener { v -> selectRadio(radioButton, view, v) }
            radioButtons.add(radioButton)
        }

        view.setOnClickListener { onVariantClicked(view, it) }
        variantViews.add(view)
    }

    /**
     * Checks only the clicked radio and selects the offer at its position, then marks its row as
     * selected and clears the others.
     */
    private fun selectRadio(radio: RadioButton, variantView: View, view: View) {
        radioButtons.forEachIndexed { i: Int, b: RadioButton ->
            val selected = b == radio
            b.isChecked = selected
            if (selected ) {
                setSelectedVariant(variants[i])
            }
        }
        variantViews.forEach { it: View -> it.isSelected = it == variantView }
    }

    /**
     * If the clicked row is not in the list, k stays 0 and the first radio ends up checked, with
     * no offer selected.
     */
    private fun onVariantClicked(variantView: View, view: View) {
        var k: Int = 0
        variantViews.forEachIndexed { i: Int, v: View ->
            val selected = v == variantView
            v.isSelected = selected
            if (selected) {
                k = i
                setSelectedVariant(variants[k])
            }
        }

        radioButtons.forEachIndexed { i:Int, b: RadioButton ->
            b.isChecked = k == i
        }
    }

    /**
     * An empty oldPrice hides the old_price view. Otherwise the text is shown with a
     * strike-through added to the existing paint flags.
     */
    private fun fillVariantView(view: View, variant: SubscriptionVariant) {
        val durationView = view.findViewById<TextView>(R.id.duration)
        durationView.text = variant.duration
        val priceView = view.findViewById<TextView>(R.id.price)
        priceView.text = variant.price
        val summaryView = view.findViewById<TextView>(R.id.summary)
        summaryView.text = variant.summary

        val hasOldPrice = variant.oldPrice.length > 0

        val oldPriceView = view.findViewById<TextView>(R.id.old_price)
        if (oldPriceView != null) {
            TypefaceUtil.setVisible(oldPriceView, hasOldPrice)
            if (hasOldPrice) {
                oldPriceView.text = variant.oldPrice
                oldPriceView.paintFlags = oldPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }
        // Rows for offers the user cannot buy are disabled.
        view.isEnabled = variant.isAvailable
    }

    /**
     * Fills price, old price, summary and product for one offer from the available products. If
     * the matching product is missing, it returns early and leaves the offer's prices as they
     * were.
     */
    private fun fillVariantPrice(variant: SubscriptionVariant) {
        val model: SubscriptionModel = HostApp.getInstance().billingModel.subscriptionModel
        val items = getAvailableItems()
        var s: SkuItem?
        when (variant.period) {
            // Lifetime prices come from remote config in loadVariants, so nothing is filled here.
            BillingPeriod.LIFETIME -> return
            BillingPeriod.YEAR -> {
                s = items.firstOrNull { it.sku == model.yearlySku } ?: return

                val price = s.priceAmountMicros

                // Both prices start at the regular price. An introductory price, when present,
                // replaces the price and moves the regular price to oldPrice.
                variant.price = s.price ?: ""
                variant.oldPrice = variant.price
                variant.skuItem = s

                val introPrice = s.introductoryPrice

                // An introductory offer is shown as the price, the regular one as the old price
                if (!introPrice.isNullOrEmpty()) {
                    variant.price = s.introductoryPrice ?: ""
                    variant.oldPrice = s.price ?: ""
                }

                // In sale mode the summary is the translated label with " {0}" cut out. For
                // example, "Regular price {0}" becomes "Regular price". It returns before the
                // per-month summary is built.
                if (isSaleMode()) {
                    variant.price = s.introductoryPrice ?: ""
                    variant.summary = Localization.translate("Regular price {0}").replace(" {0}", "")
                    variant.oldPrice = s.price ?: ""
                    return
                }

                // The summary is the formatter's text for the yearly micros followed by "/Month".
                // Savings against the monthly product are appended only if that product exists
                // with a nonzero price.
                val sb = StringBuilder()
                sb.append(PlanPriceFormatter.formatPrice(s, price))
                sb.append("/")
                sb.append(Localization.translate("Month"))
                s = items.firstOrNull { it.sku == model.monthlySku }
                if (s != null && s.priceAmountMicros != 0L ) {
                    val monthlyPrice = PlanPriceFormatter.formatSavings(s, price)
                    sb.append(" - ")
                    sb.append(monthlyPrice)
                }
                variant.summary = sb.toString()
            }
            BillingPeriod.MONTH -> {
                s = items.firstOrNull { it.sku == model.monthlySku } ?: return
                variant.price = s.price ?: ""
                variant.oldPrice = variant.price
                variant.skuItem = s
            }
        }
    }


    /**
     * Clears both view lists before inflating, so positions line up with variants again. Only the
     * first YEAR offer is highlighted, and nothing is highlighted in sale mode or when no YEAR
     * offer exists.
     */
    private fun showVariants() {

        Log2.log(logTag, "showVariants: count=${variants.size}")

        val defaultIndex = variants.indexOfFirst { it.period == BillingPeriod.YEAR }
        radioButtons.clear()
        variantViews.clear()
        val variantsView = root.findViewById<ViewGroup>(R.id.variants)
        variantsView.removeAllViews()
        // Throws if the fragment is not attached to an activity.
        val inflater = checkNotNull(activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        for (i in variants.indices) {

            var layoutId = R.layout.subscription_variant_layout_with_radio

            // A single offer in sale mode uses the layout named without radio.
            if (isSaleMode() && variants.size == 1) {
                layoutId = R.layout.subscription_variant_layout
            }

            val view = inflater.inflate(layoutId, root, false)
            bindVariantView(view)
            if (defaultIndex == i) {
                if (!isSaleMode()) {
                    highlightVariant(view)
                }
            }
            variantsView.addView(view)
        }
    }

    /**
     * Needs variantViews to hold at least as many rows as variants. reloadVariants does not
     * re-inflate, so the offer count must match the rows on screen.
     */
    private fun refreshSelection() {
        for (i in variants.indices) {
            val variant = variants[i]
            fillVariantView(variantViews[i], variant)
        }

        // With no earlier choice, the first offer is clicked. If the earlier period is gone,
        // indexOfFirst gives -1 and nothing is clicked.
        var selectedIndex = 0

        if (selectedVariant != null) {
            val selectedPeriod = selectedVariant!!.period
            selectedIndex = variants.indexOfFirst { it.period == selectedPeriod }
        }

        if (selectedIndex >= 0) {
            // performClick runs the same click handlers a user would, so selectedVariant is
            // pointed at the freshly built offer object. For example, an earlier MONTH choice
            // becomes index 1, and radio 1 is clicked.
            if (radioButtons.isEmpty()) {
                variantViews[selectedIndex].performClick()
            } else {
                radioButtons[selectedIndex].performClick()
            }
        }
    }

    /**
     * An offer is buyable only if its product is in the product model and it is not the user's
     * active subscription. Product presence is checked against the real product model, even in
     * mock mode.
     */
    private fun loadVariants() {
        val model: SubscriptionModel = HostApp.getInstance().billingModel.subscriptionModel
        val subscription: Subscription? = model.subscription
        var b: Boolean

        variants.clear()

        var needBuy = indexOfSku(model.yearlySku) != -1
        if (subscription != null && Strings.areEqual(subscription.sku, model.yearlySku) && subscription.isActive) {
            needBuy = false
        }
        var variant = SubscriptionVariant(BillingPeriod.YEAR)
        variant.duration = Localization.translate("1 Year")
        variant.isAvailable = needBuy
        fillVariantPrice(variant)
        variants.add(variant)


        if (isSaleMode()) {
            return
        }

        b = indexOfSku(model.monthlySku) != -1
        if (subscription != null && Strings.areEqual(subscription.sku, model.monthlySku) && subscription.isActive) {
            b = false
        }
        variant = SubscriptionVariant(BillingPeriod.MONTH)
        variant.duration = Localization.translate("1 Month")
        variant.isAvailable = b
        fillVariantPrice(variant)
        variants.add(variant)

        if (PlatformInfo.appStore == AppStore.HUAWEI) {
            return;
        }

        // The lifetime licence is sold in the store, not as a product here; an active
        // subscription is met by the activity's conflict dialog.
        b = true
        // fillVariantPrice returns at once for LIFETIME, so this remote config text, or "?" when
        // it is null, stays as the price.
        val fullVersionPrice: String? = HostApp.getInstance().remoteConfig.getString("full_version_price");
        variant = SubscriptionVariant(BillingPeriod.LIFETIME);
        variant.duration = Localization.translate("Lifetime")
        variant.summary = Localization.translate("One time payment")
        variant.price = fullVersionPrice ?: "?"
        variant.isAvailable = b
        fillVariantPrice(variant)

        variants.add(variant)
    }

    /**
     * Does nothing when no offer is selected or no handler is set.
     */
    private fun onNextClicked(view:View) {
        if (selectedVariant != null) {
            getPurchaseHandler()?.invoke(selectedVariant!!)
        }
    }

    companion object Companion {
        /**
         * The intent extras become the fragment arguments, and that is where the saleMode and
         * arg_mock_sku flags are read from.
         */
        fun newInstance(intent: Intent): SubscriptionPickerFragment {
            val fragment = SubscriptionPickerFragment()
            fragment.arguments = intent.extras
            return fragment
        }
    }

    fun reloadVariants() {
        Log2.log(logTag, "reloadVariants")
        loadVariants()
        refreshSelection()
    }

    fun setPurchaseHandler(handler: ((variant: SubscriptionVariant)->kotlin.Unit)?) {
        purchaseHandler = handler
    }

    fun getPurchaseHandler(): ((variant: SubscriptionVariant)->kotlin.Unit)? {
        return purchaseHandler
    }

    fun setVariantListener(listener: ((variant: SubscriptionVariant)->kotlin.Unit)?) {
        variantListener = listener
    }

    private fun indexOfSku(s: String): Int {
        return HostApp.getInstance().billingModel.skuModel.items.indexOfFirst { s == it.sku }
    }


    /**
     * The button is enabled only when products are available and the selected offer can be bought.
     * It is therefore disabled until a selection is made.
     */
    fun updateButtonState() {
        val button = findButton()
        val enabled = getAvailableItems().isNotEmpty() && (selectedVariant != null && selectedVariant?.isAvailable ?: false)
        button.isEnabled = enabled
    }

    private fun findButton(): Button {
        return root.findViewById(R.id.button)
    }

    private fun isMockMode(): Boolean {
        return arguments?.getBoolean("arg_mock_sku", false) ?: false
    }

    /**
     * Reads the JSON array from assets and wraps each object in a SkuDetails. Read and parse
     * errors are rethrown as Error, which is not caught here. getAvailableItems rereads the asset
     * on every call.
     */
    private fun loadMockItems(): List<SkuItem> {
        try {
            val stream = checkNotNull(context).getAssets().open("subscriptions/mock_sku_items.json")
            val bytes = StreamUtil.readBytes(stream)
            val text = String(bytes)
            val array = JSONArray(text)
            val list = ArrayList<SkuItem>()
            var i = 0
            val n = array.length()
            if (n > 0) {
                do {
                    list.add(GoogleSkuDetails(SkuDetails(array.getJSONObject(i).toString())))
                    i++
                } while (i < n)
            }
            return list

        } catch (e: JSONException) {
            throw Error(e)
        } catch (e: IOException) {
            throw Error(e)
        }
    }


    private fun getAvailableItems(): List<SkuItem> {
        return if (isMockMode()) loadMockItems() else HostApp.getInstance().billingModel.skuModel.items
    }

    /**
     * The order matters: store the choice, notify the listener, then update the button, which
     * reads selectedVariant.
     */
    private fun setSelectedVariant(variant: SubscriptionVariant) {
        selectedVariant = variant
        variantListener?.invoke(variant)
        updateButtonState()
    }

    /**
     * Dimensions are read as pixel sizes, so the text size is set in pixel units to avoid scaling
     * twice.
     */
    private fun highlightVariant(view: View) {
        val largeTextSize = resources.getDimensionPixelSize(R.dimen.subscription_variant_highlighted_top_text_size)
        val highlightedBottomTextSize = resources.getDimensionPixelSize(R.dimen.subscription_variant_highlighted_bottom_text_size)
        view.findViewById<TextView>(R.id.duration).setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize.toFloat())

        view.findViewById<TextView>(R.id.price).setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize.toFloat())
        view.findViewById<TextView>(R.id.summary).setTextSize(TypedValue.COMPLEX_UNIT_PX, highlightedBottomTextSize.toFloat())
    }

    protected override fun canRestore(): Boolean {
        return false
    }

    private fun isSaleMode(): Boolean {
        return arguments?.getBoolean("saleMode", false) ?: false
    }

    /**
     * Offers must exist before showVariants inflates a row for each one. refreshSelection comes
     * last because it indexes the rows that showVariants built.
     */
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        loadVariants()
        root = inflater.inflate(R.layout.subscription_picker_fragment, container, false) as ViewGroup

        val button = findButton()
        button.text = Localization.translate("Next")
        findButton().setOnClickListener { onNextClicked(it) }

        updateButtonState()

        showVariants()
        refreshSelection()

        return root
    }



}
