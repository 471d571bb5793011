/*
 * Displays the user's current store subscription and lets a monthly subscriber switch to the
 * yearly plan, or open the store's manage-subscription page to cancel or restore. doCreate wires
 * the buttons, registers purchaseListener on the billing manager's purchase observable and starts
 * a product query. When that query finishes, and on every purchase event, reflectModel runs and
 * then the adapter is refreshed. reflectModel sets section visibility from the stored subscription
 * and rebuilds the shared plans list, which SubscriptionPlanAdapter renders and
 * updatePlanSelection changes. The listener added in doCreate is removed in doDestroy, and request
 * code 1 ties launchPurchaseFlow to onActivityResult.
 */
package yo.host.ui.options

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import rs.lib.mp.Log2
import app.billing.BillingTypes
import app.billing.Purchase as StorePurchase
import app.util.Strings
import rs.lib.mp.util.ListUtil
import yo.activity.FragmentHostActivity as BaseActivity
import rs.lib.mp.Config
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.Task
import yo.app.R
import yo.host.HostApp
import yo.host.billing.PlanPriceFormatter
import yo.lib.android.view.CheckedPropertyView

class SubscriptionSettingsActivity : BaseActivity<Fragment>(HostApp.getInstance().uiController) {

    private lateinit var mySubscriptionsAdapter: SubscriptionPlanAdapter
    /**
     * Rebuilt from scratch by each reflectModel call; when not empty, index 0 is the monthly plan
     * and index 1 the yearly one, which updatePlanSelection relies on.
     */
    private val plans = mutableListOf<PlanItem>()
    private lateinit var mySubscriptionSection: View
    private var planList: ListView? = null
    private lateinit var myUpdateSubscription: Button
    private lateinit var myRestoreSubscription: Button
    private lateinit var myCancelSubscription: TextView

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.subscription_settings_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        title = Localization.get("Subscription")
        myUpdateSubscription = findViewById(R.id.update_subscription_button)
        myUpdateSubscription.text = Localization.get("Change plan")
        myUpdateSubscription.setOnClickListener { launchPurchaseFlow() }

        val cancelledLabel = findViewById<TextView>(R.id.subscription_cancelled)
        cancelledLabel.text = Localization.get("Your subscription was cancelled")

        // Falls back to the "Update subscription" text when no localized "Restore subscription"
        // string is found.
        var restoreText = Localization.get("Update subscription")
        if (Localization.find("Restore subscription") != null) {
            restoreText = Localization.get("Restore subscription")
        }
        myRestoreSubscription = findViewById(R.id.restore_subscription_button)
        myRestoreSubscription.text = restoreText
        myRestoreSubscription.setOnClickListener { restoreSubscription() }

        myCancelSubscription = findViewById(R.id.cancel_subscription_button)
        myCancelSubscription.text = Localization.get("Cancel subscription")
        myCancelSubscription.setOnClickListener { cancelSubscription() }

        mySubscriptionSection = findViewById(R.id.subscription_plan_section)

        val subscriptionPlanTitleView = findViewById<TextView>(R.id.subscription_plan_title)
        subscriptionPlanTitleView.text = Localization.get("Subscription plan")

        val requireHostApp = HostApp.getInstance()
        val subscriptionManager = requireHostApp.subscriptionManager
        subscriptionManager.billingManager.purchaseObservable.add(purchaseListener)

        // Must run after the views above are looked up, since reflectModel sets visibility on the
        // lateinit cancel button and plan section; prices may be missing until the product query
        // below finishes.
        reflectModel()

        // Created after reflectModel, so its first getCount already sees the rebuilt plans.
        mySubscriptionsAdapter = SubscriptionPlanAdapter()
        planList = findViewById<ListView>(R.id.plan_list)
        planList?.adapter = mySubscriptionsAdapter

        val query: Task = subscriptionManager.createProductQuery()
        // addOnce runs the listener for this one finish only; it re-runs reflectModel so the
        // loaded skuDetails fill in prices and savings, then redraws the list.
        query.onFinishSignal.addOnce(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                reflectModel()
                mySubscriptionsAdapter.notifyDataSetChanged()
            }
        })
        query.start()
    }

    /**
     * Unregisters the listener added in doCreate so the observable stops calling back into this
     * destroyed activity.
     */
    override fun doDestroy() {
        HostApp.getInstance().subscriptionManager.billingManager.purchaseObservable.remove(purchaseListener)
    }

    private fun reflectModel() {
        val requireHostApp = HostApp.getInstance()
        val subscriptionManager = requireHostApp.subscriptionManager
        val purchaseStore = subscriptionManager.purchaseStore
        val currentSubscription = purchaseStore.subscription
        // The "cancelled" banner is shown only for an existing subscription that no longer
        // auto-renews.
        val subscriptionSectionVisible = currentSubscription != null && !currentSubscription.isAutoRenewing
        findViewById<View>(R.id.subscription_cancelled_section).visibility = if (subscriptionSectionVisible) View.VISIBLE else View.GONE

        val isOneMonthSubscription = currentSubscription != null && Strings.equal(currentSubscription.sku, purchaseStore.monthlySku)
        // Unlike the banner flag, this is also true when there is no subscription at all.
        val isGoogleSubscriptionCancelled = currentSubscription == null || !currentSubscription.isAutoRenewing
        Log2.logFormat("SubscriptionSettingsActivity", "reflectModel: current sub=%s, cancelled=%b", currentSubscription?.sku, isGoogleSubscriptionCancelled)

        // So the cancel link appears only for an existing, auto-renewing subscription.
        myCancelSubscription.visibility = if (currentSubscription != null && !isGoogleSubscriptionCancelled) View.VISIBLE else View.GONE

        // Plans are offered when there is no subscription yet or the current one is monthly
        val subSection = currentSubscription == null || isOneMonthSubscription
        mySubscriptionSection.visibility = if (subSection) View.VISIBLE else View.GONE

        // Cleared before the early return, so a subscriber whose sku is not the monthly one ends
        // with an empty plan list.
        plans.clear()
        if (!subSection) {
            return
        }
        val plansResult = subscriptionManager.billingManager.skuDetails
        val monthlyDetails = ListUtil.find(plansResult, MonthPlanFilter(purchaseStore))
        // With price text P the title becomes "1 Month (P)"; without loaded details it ends in a
        // bare trailing space.
        val monthlyPrice = if (monthlyDetails == null) "" else String.format("(%s)", monthlyDetails.price)
        val monthlyTitle = (Localization.get("1 Month")
                + " "
                + monthlyPrice)
        val monthlySubtitle = Localization.get("Current plan")
        val planItem = PlanItem(monthlyTitle, monthlySubtitle)
        planItem.selected = false
        plans.add(planItem)

        val yearlyDetails = ListUtil.find(plansResult, YearPlanFilter(purchaseStore))
        var yearlySubtitle = ""
        val yearlyPrice: String
        // Yearly price and savings appear only when both products are loaded; formatSavings gets
        // the monthly details and the yearly price in micros.
        if (monthlyDetails != null && yearlyDetails != null) {
            yearlyPrice = String.format("(%s)", yearlyDetails.price!!)
            yearlySubtitle = PlanPriceFormatter.formatSavings(monthlyDetails, yearlyDetails.priceAmountMicros)
        } else {
            yearlyPrice = ""
        }
        val yearlyTitle = (Localization.get("1 Year")
                + " "
                + yearlyPrice)
        val planItem2 = PlanItem(yearlyTitle, yearlySubtitle)
        // The yearly plan starts checked; index 1 is the choice that updatePlanSelection treats as
        // enabling the change-plan button.
        planItem2.selected = true
        plans.add(planItem2)

        // Debug-only hint that product details were not available when the plans were built.
        if (Config.debug) {
            if (monthlyDetails == null) {
                Toast.makeText(this, "Sku NOT loaded yet", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, responseCode: Int, data: Intent?) {
        // Request code 1 is the one launchPurchaseFlow passes, so only that result goes to the
        // billing manager; other codes go to the base class.
        if (requestCode == 1) {
            HostApp.getInstance().subscriptionManager.billingManager.handleActivityResult(data)
        } else {
            super.onActivityResult(requestCode, responseCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reads purchases each time the screen returns to the foreground, such as after the
        // manage-subscription page opened by cancel or restore.
        HostApp.getInstance().subscriptionManager.billingManager.refreshPurchases()
    }

    /**
     * Fires on purchase updates while registered, between doCreate and doDestroy; rebuilds plans
     * from the store and redraws the list.
     */
    private val purchaseListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            Log2.log("onPurchasesUpdated")
            reflectModel()
            mySubscriptionsAdapter.notifyDataSetChanged()
        }
    }

    private fun cancelSubscription() {
        val requireHostApp = HostApp.getInstance()
        val subscriptionManager = requireHostApp.subscriptionManager
        val purchaseStore = subscriptionManager.purchaseStore
        val currentSubscription: StorePurchase? = purchaseStore.subscription
        // check throws IllegalStateException when there is no subscription, so this must only be
        // reached while one exists.
        check(currentSubscription != null) { "No subscription, can't cancel" }
        subscriptionManager.openManageSubscription(currentSubscription)
    }

    private fun updatePlanSelection(index: Int) {
        // Stays -1 when index matches no plan, leaving every item unselected and the button
        // disabled.
        var selectedIndex: Int = -1
        for (i in plans.indices) {
            val plan = plans[i]
            plan.selected = i == index
            if (plan.selected) {
                selectedIndex = i
            }
        }
        // Example: picking row 1 (yearly) enables the button, while row 0 (monthly) disables it.
        myUpdateSubscription.isEnabled = selectedIndex == 1
    }

    private fun restoreSubscription() {
        val requireHostApp = HostApp.getInstance()
        val subscriptionManager = requireHostApp.subscriptionManager
        val purchaseStore = subscriptionManager.purchaseStore
        val currentSubscription = purchaseStore.subscription
        // Restore opens the same manage-subscription page as cancel; both need an existing
        // subscription.
        check(currentSubscription != null) { "No subscription, can't restore" }
        subscriptionManager.openManageSubscription(currentSubscription)
    }

    private fun launchPurchaseFlow() {
        Log2.log("onUpdateSubscription")
        val requireHostApp = HostApp.getInstance()
        val subscriptionManager = requireHostApp.subscriptionManager
        val purchaseStore = subscriptionManager.purchaseStore
        val billingManager = subscriptionManager.billingManager
        val skuList: MutableList<String> = mutableListOf()
        // The yearly sku is the purchase target, and this single-entry list carries the monthly
        // sku, passed as an ArrayList copy with request code 1.
        skuList.add(purchaseStore.monthlySku)
        billingManager.launchPurchaseFlow(this, 1, purchaseStore.yearlySku, ArrayList(skuList), BillingTypes.SUBS_TYPE)
    }

    /**
     * Row model; selected is set by updatePlanSelection and read by getView to set each row's
     * check state.
     */
    private class PlanItem(val title: String, val subtitle: String?) {
        var selected: Boolean = false
    }

    companion object {}

    /**
     * Reads the activity's plans list directly, so it must be notified after every reflectModel
     * run or selection change; item ids are just positions.
     */
    inner class SubscriptionPlanAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return plans.size
        }

        override fun getItem(position: Int): Any {
            return plans.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when one is given, otherwise inflates a new row without
            // attaching it to parent.
            @SuppressLint("ViewHolder") var view: View? = convertView
            if (view == null) {
                val systemService = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                    ?: throw NullPointerException("null cannot be cast to non-null type android.view.LayoutInflater")
                val inflater = systemService as LayoutInflater
                view = inflater.inflate(R.layout.subscription_plan_list_item, parent, false)
            }
            val planItem = plans.get(position)
            // The row layout's root must be a CheckedPropertyView, or this cast throws.
            val planView = view as CheckedPropertyView
            planView.setTitle(planItem.title)
            planView.setSummary(planItem.subtitle)
            // Clears the old listener first so setChecked on a recycled row doesn't fire a stale
            // callback holding another position.
            planView.setOnCheckedChangeListener(null)
            planView.setChecked(planItem.selected)
            // Any check change, even an uncheck, selects this position; the redraw then unchecks
            // the other rows, giving single selection.
            planView.setOnCheckedChangeListener { _: CompoundButton?, _: Boolean -> updatePlanSelection(position)
                this.notifyDataSetChanged()
            }
            // Tapping anywhere on the row checks it, which goes through the listener above.
            planView.setOnClickListener { it: View ->  planView.setChecked(true) }
            return view
        }
    }
}
