/*
 * Shows a subscription purchase screen: a carousel of feature pages with dots and auto-scroll, a
 * product query whose result decides whether a picker fragment or an error section appears, and
 * the purchase, restore and sale-reminder actions. doCreate reads the intent extras, builds the
 * views, registers two listeners and starts the query through loadSkusIfNeeded. skuDetailsCallback
 * then sets fragmentReady and shows the picker, whose variant and purchase callbacks lead back
 * into showVariantRules and purchaseVariant. skuDetailsTask is the in-flight guard that every load
 * path checks; onStop cancels and clears it, and onStart loads again. doDestroy removes the
 * listeners and stores the reminder preferences.
 */
package yo.activity.subscription

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import kotlin.math.roundToInt
import yo.activity.FragmentHostActivity
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.createListener
import yo.app.R
import yo.host.HostApp
import yo.lib.android.view.YoDotsView
import rs.lib.mp.Log2
import app.util.Strings
import rs.lib.android.view.ViewUtil as TypefaceUtil
import lib.android.ui.screen.ScreenUtils
import app.billing.BillingTypes
import app.billing.Purchase
import rs.lib.mp.Diagnostics
import rs.lib.mp.Config
import rs.lib.mp.locale.Localization
import yo.host.model.options.PreferenceStore
import yo.host.model.options.PreferenceStore as PreferenceHelper
import yo.host.billing.PurchaseLauncher

/**
 * The picker fragment lives in the R.id.subscription_picker_fragment container handled by
 * FragmentHostActivity. portrait and the two size methods are protected open, so subclasses can
 * change how the window is sized.
 */
open class SubscriptionActivity : FragmentHostActivity<Fragment>(HostApp.getInstance().fragmentHost, R.id.subscription_picker_fragment) {

    /**
     * Non-null only while a product query runs. startSkuDetailsLoad throws if it is already set
     * and loadSkusIfNeeded skips the load; the finish callback and onStop clear it.
     */
    private var skuDetailsTask : Task? = null
    /**
     * When true, the finish callback shows the picker even after a failed query, and debug builds
     * also pass "arg_mock_sku" to the fragment.
     */
    private var useMockSku = false
    /**
     * Set only when a query finishes without error; doCreateFragment returns null until then, and
     * doDestroy resets it.
     */
    private var fragmentReady = false
    /**
     * Starting carousel page, read from the "pageIndex" extra with a default of 0.
     */
    private var pageIndex = 0
    private var saleMode = false
    /**
     * The remind-me checkbox is shown only when both saleMode and reminder are true.
     */
    private var reminder = false
    protected var portrait = false
    /**
     * True in portrait or on a large screen; pager pages show their icon only in this mode, and
     * the value is read when each page is inflated.
     */
    private var wideLayout = false
    private var largeScreen = false
    private lateinit var viewPager:ViewPager
    private lateinit var dotsView:YoDotsView
    private lateinit var remindMeCheckBox:CheckBox
    /**
     * Auto-scroll position. A manual swipe updates only the dots, but dragging also turns
     * auto-scroll off, so this value is not needed after a swipe.
     */
    private var currentPage = 0
    private var autoScroll = true
    /**
     * Either 1 or -1; scheduleAutoScroll flips it at the first and last page so the carousel moves
     * back and forth.
     */
    private var scrollDirection = 1
    /**
     * Decides whether the pager is built, the dots are shown and auto-scroll runs.
     */
    private var showDots = true

    private val handler = Handler(Looper.getMainLooper())
    /**
     * setupPager fills this with four pages; the adapter count and the dots both read its size.
     */
    private val pages:MutableList<SubscriptionItem> = ArrayList(4)

    /**
     * Runs once per query. It clears the guard and hides the loading section even when the task
     * was cancelled, and only then decides between showing the picker and showing the error.
     */
    private val skuDetailsCallback = object: Task.Callback {
        override fun onFinish(e: TaskEvent) {
            skuDetailsTask = null
            var imageLoadTask = e.task
            Log2.d(TAG, "onRequestSkuDetailsFinish(): error=${imageLoadTask.error}")
            TypefaceUtil.setVisible(loadingSection, false)
            imageLoadTask.onFinishCallback = null
            // A cancelled query leaves fragmentReady false and shows neither section.
            if (imageLoadTask.isCancelled) return
            var error = imageLoadTask.error
            if (error == null) fragmentReady = true
            // In mock mode this path runs before the error check, so a failed query still shows
            // the picker.
            if (useMockSku) {
                showSubscriptions()
                updateRestoreButton()
                return
            }
            error = imageLoadTask?.error
            if (error == null) {
                showSubscriptions()
                updateRestoreButton()
                return
            }
            showError(error)
        }
    }

    /**
     * If no picker is attached yet, a purchase update starts the query (unless one is running).
     * Otherwise it refreshes the picker's variants and the restore button.
     */
    private val purchasesListener = object: EventListener<Event> {
        override fun onEvent(e: Event) {
            Log2.d(TAG, "onPurchasesUpdated")
            if (pickerFragment == null) {
                loadSkusIfNeeded()
                return
            }
            reloadSubscriptionVariants()
            updateRestoreButton()
        }
    }

    /**
     * Any change in the purchase store closes the screen.
     */
    private val subscriptionChangeListener = object: EventListener<Event> {
        override fun onEvent(e: Event) {
            Log2.i("SubscriptionActivity.onSubscriptionChange()")
            finish()

        }
    }

    /**
     * These getters look the view up on every access instead of caching it.
     */
    @get:SuppressLint("WrongViewCast")
    private val errorSection: View
        get() = findViewById<View>(R.id.error_section)

    @get:SuppressLint("WrongViewCast")
    private val loadingSection: View
        get() = findViewById<View>(R.id.loading_section)

    /**
     * Null until the first successful query adds the fragment. After a recreation the fragment
     * manager restores it, which doCreate checks.
     */
    private val pickerFragment: SubscriptionPickerFragment?
        get() = supportFragmentManager.findFragmentById(R.id.subscription_picker_fragment) as SubscriptionPickerFragment?

    @get:SuppressLint("WrongViewCast")
    private val subscriptionsSection: View
        get() = findViewById<View>(R.id.subscriptions_section)


    /**
     * Builds each page on demand from pages. wideLayout is read only when a page is inflated, so
     * recreatePager installs a new adapter to make the change visible.
     */
    private inner class SubscriptionPagerAdapter : PagerAdapter() {

        override fun destroyItem(collection: ViewGroup, i: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun getCount(): Int {
            return pages.size
        }

        override fun instantiateItem(collection: ViewGroup, i: Int): Any {
            val inflater = collection.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.subscription_view_pager_item, collection, false)
            val item = pages[i]
            var iconView = layout.findViewById<ImageView>(R.id.image)
            iconView.visibility = if (wideLayout) View.VISIBLE else View.GONE
            if (wideLayout) {
                iconView.setImageResource(item.iconRes)
            }
            var titleView = layout.findViewById<TextView>(R.id.title)
            titleView.text = item.title
            var descriptionView = layout.findViewById<TextView>(R.id.description)
            descriptionView.text = item.description
            // The page must be added to the container here, and destroyItem removes that same
            // view.
            collection.addView(layout)
            return layout
        }

        // instantiateItem returns the inflated view itself as the page key, so checking identity
        // is enough.
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    /**
     * Throws if the active subscription already has this sku. Otherwise an active subscription's
     * sku becomes the only entry of skus. For example, with an active monthly plan, buying the
     * yearly sku sends [monthly sku]; with no active purchase the list is empty. Request code 1 is
     * what onActivityResult routes back to the billing manager.
     */
    private fun purchaseSku(sku: String, type:String) {
        val subscriptionManager = HostApp.getInstance().subscriptionManager
        val store = subscriptionManager.purchaseStore
        val billingManager = subscriptionManager.billingManager
        val skus = ArrayList<String>()
        val purchase = store.subscription
        if (purchase != null && purchase.isActive) {
            if (Strings.equal(purchase.sku, sku)) {
                Diagnostics.setExtra("currentSku", purchase.sku)
                Diagnostics.setExtra("sku", sku)
                throw IllegalStateException("Attempting to buy the current subscription")
            }
        }
        if (purchase?.isActive == true) {
            skus.add(purchase.sku)
        }

        billingManager.launchPurchaseFlow(this, 1, sku, skus, type)
    }

    /**
     * The picker's variant-selection and purchase callbacks lead back into this activity, so it
     * must be created here and not directly.
     */
    private fun createPickerFragment():SubscriptionPickerFragment {
        val fragment = SubscriptionPickerFragment.newInstance(intent)
        if (Config.isDebug && useMockSku) {
            fragment.arguments?.putBoolean("arg_mock_sku", true)
        }
        fragment.setVariantListener { variant ->
            showVariantRules(variant)
        }
        fragment.setPurchaseHandler { variant ->
            purchaseVariant(variant)
        }
        return fragment
    }

    /**
     * setupPager must run before the dots read pages.size. The remind-me checkbox starts checked,
     * so closing without touching it schedules a reminder.
     */
    private fun setupViews() {
        if (showDots) {
            setupPager()
        }
        var closeButton = findViewById<View>(R.id.overlapping_close_button)
        closeButton.setOnClickListener { finish() }
        closeButton.visibility = View.VISIBLE
        dotsView = findViewById<View>(R.id.dots) as YoDotsView
        dotsView.visibility = if (showDots) View.VISIBLE else View.GONE
        if (showDots) {
            dotsView.setDrawableRes(R.drawable.ic_subscription_pager_circle_bg)
            dotsView.setItemsCount(pages.size)
            dotsView.setSelected(currentPage)
        }
        remindMeCheckBox = findViewById<CheckBox>(R.id.show_again)
        remindMeCheckBox.visibility = if (saleMode && reminder) View.VISIBLE else View.GONE
        remindMeCheckBox.isChecked = true
        remindMeCheckBox.text = Localization.localize("Remind Me Later")
    }
    
    /**
     * Called only from setupViews during doCreate; a second call would append the four pages
     * again.
     */
    private fun setupPager() {
        pages.add(SubscriptionItem(
                R.drawable.new_york_no_ads,
                Localization.localize("Remove ads"),
                Localization.localize("Get rid of these pesky ads")))

        pages.add(SubscriptionItem(
                R.drawable.all_landscapes_available,
                Localization.localize("All landscapes available"),
                Localization.localize("No limits!")))

        pages.add(SubscriptionItem(
                R.drawable.notification_forecast,
                Localization.localize("Forecast in notification area"),
                Localization.localize("No limits!")
        ))

        pages.add(SubscriptionItem(
                R.drawable.radar_preview,
                Localization.localize("Radar") + " / " + Localization.localize("Map"),
                Localization.localize("No limits!")
        ))

        viewPager = findViewById<ViewPager>(R.id.pager)
        viewPager.adapter = SubscriptionPagerAdapter()
        // The pager starts on the page from the intent, and auto-scroll continues from there.
        currentPage = pageIndex
        viewPager.currentItem = currentPage
        viewPager.setOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Any drag turns auto-scroll off until the next onStart.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    autoScroll = false
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                dotsView.setSelected(position)
            }
        })
    }

    /**
     * Maps the selected variant's period to one of the three buy paths.
     */
    private fun purchaseVariant(variant: SubscriptionVariant) {
        when(variant.period) {
            BillingPeriod.LIFETIME -> onBuyLifetime()
            BillingPeriod.MONTH -> onBuyMonth()
            BillingPeriod.YEAR -> onBuyYear()
        }
    }

    private fun onBuyYear() {
        Log2.i("onBuyYear()")
        purchaseSku(HostApp.getInstance().subscriptionManager.purchaseStore.yearlySku, BillingTypes.SUBS_TYPE)
    }

    private fun onBuyMonth() {
        Log2.i("onBuyMonth()")
        purchaseSku(HostApp.getInstance().subscriptionManager.purchaseStore.monthlySku, BillingTypes.SUBS_TYPE)
    }

    /**
     * Lifetime does not go through purchaseSku: it is launched through PurchaseLauncher, and only
     * when no active subscription exists; otherwise a dialog is shown.
     */
    private fun onBuyLifetime() {
        Log2.i("onBuyLifetime()")
        var purchase = HostApp.getInstance().subscriptionManager.purchaseStore.subscription
        if (purchase != null && purchase.isActive) {
            // show alert
            showLifetimeConflictDialog(purchase)
            return
        }
        PurchaseLauncher.launch(this)
    }

    /**
     * portrait must already hold the new orientation, because updateLayoutMode derives wideLayout
     * from it.
     */
    private fun recreatePager() {
        updateLayoutMode()
        viewPager.adapter = SubscriptionPagerAdapter()
    }

    /**
     * The product query started here is not stored in skuDetailsTask, so it does not block or get
     * cancelled by the screen's own loading.
     */
    private fun restorePurchases() {
        val subscriptionManager = HostApp.getInstance().subscriptionManager
        subscriptionManager.billingManager.restorePurchases()
        subscriptionManager.createProductQuery().start()
    }

    /**
     * OK only closes the dialog; the neutral button opens subscription management for the given
     * purchase.
     */
    private fun showLifetimeConflictDialog(purchase: Purchase) {
        var builder = AlertDialog.Builder(this)
        var title = Localization.localize("YoWindow Weather")
        var message = Localization.localize("You have an active subscription. Please cancel the subscription before buying the Lifetime license.")
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setIcon(R.drawable.ic_yowindow)
        builder.setPositiveButton("OK", { _, _ ->
        })
        builder.setNeutralButton(Localization.localize("Stop subscription"), DialogInterface.OnClickListener { dialog, _ ->
            HostApp.getInstance().subscriptionManager.openManageSubscription(purchase)
        })
        val dialog = builder.create()
        dialog.show()
    }

    private fun reloadSubscriptionVariants() {
        Log2.d(TAG, "reloadSubscriptionVariants")
        val fragment = pickerFragment
        fragment?.reloadVariants()
        fragment?.updateButtonState()
    }

    /**
     * Each tick checks autoScroll, moves one page and posts itself again 5000 ms later. With four
     * pages, starting at 0, the visit order is 0,1,2,3,2,1,0,1. A tick that finds autoScroll false
     * stops the chain.
     */
    private fun scheduleAutoScroll() {
        handler.postDelayed({
            if (!autoScroll) return@postDelayed
            if (currentPage == 0) {
                scrollDirection = 1
            }
            else if (currentPage == pages.size - 1) {
                scrollDirection = -1
            }
            currentPage += scrollDirection
            viewPager.currentItem = currentPage
            scheduleAutoScroll()
        }, 5000)
    }

    /**
     * Tapping the error text shows the internal message, if there is one. Retry restarts the
     * query, and the query's start listener hides this section again.
     */
    private fun showError(error: RsError) {
        Log2.d(TAG, "showError:")
        TypefaceUtil.setVisible(errorSection, true)
        var errorView = errorSection.findViewById<TextView>(R.id.error)
        errorView.text = Localization.localize("Error")
        errorView.setOnClickListener {
            val message = error.internalMessage
            if (message != null) showInternalErrorDialog(message)
        }
        val retryButton = errorSection.findViewById<Button>(R.id.retry)
        retryButton.text = Localization.localize("Retry")
        retryButton.setOnClickListener {
            Log2.d(TAG, "retry")
            startSkuDetailsLoad()
        }
    }

    private fun showInternalErrorDialog(message: String) {
        Log2.d(TAG, "showInternalErrorDialog")
        val builder = AlertDialog.Builder(this)
        val title = Localization.localize("Error")
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_yowindow)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun showSubscriptions() {
        Log2.d(TAG, "showSubscriptions")
        TypefaceUtil.setVisible(subscriptionsSection, true)
        showFragment(createPickerFragment())
    }

    private fun startSkuDetailsLoad() {
        Log2.d(TAG, "startSkuDetailsLoadTask")
        // Starting a second query while one is tracked is treated as a programming error.
        if (skuDetailsTask != null) throw IllegalStateException("Already started")
        skuDetailsTask = HostApp.getInstance().subscriptionManager.createProductQuery().apply {
            // The section switch happens when the task signals start, not when it is created.
            onStartSignal.listen(createListener { _: Event ->
                TypefaceUtil.setVisible(errorSection, false)
                TypefaceUtil.setVisible(subscriptionsSection, false)
                TypefaceUtil.setVisible(loadingSection, true)
            })
            onFinishCallback = skuDetailsCallback
        }
        skuDetailsTask?.start()
    }

    /**
     * Loads only when no query is running and no picker is attached yet, so repeated calls from
     * onStart and purchase updates are harmless.
     */
    private fun loadSkusIfNeeded() {
        if (skuDetailsTask != null) return
        if (pickerFragment != null) return
        startSkuDetailsLoad()
    }

    private fun updateRestoreButton() {
        val store = HostApp.getInstance().subscriptionManager.purchaseStore
        val button = findViewById<TextView>(R.id.restore_purchases)
        // The restore button is hidden while the store reports needsSync, and shown otherwise.
        button.visibility = if (store.needsSync) View.GONE else View.VISIBLE
    }

    private fun updateLayoutMode() {
        val isLargeScreen = resources.getBoolean(R.bool.large_screen)
        wideLayout = portrait || isLargeScreen
    }

    /**
     * Only yearly and monthly variants that have details get rules text. For lifetime or missing
     * details the text stays empty and the view is hidden.
     */
    private fun showVariantRules(variant:SubscriptionVariant) {
        val view = findViewById<TextView>(R.id.subscription_rules)
        var text = ""
        val details = variant.details
        if (details != null) {
            if (variant.period == BillingPeriod.YEAR) {
                text = Localization.localize("Cancel anytime") + ".\n" +
                        Localization.format("You will be billed {0} for a 1 year subscription that will renew automatically at {1}, billed yearly.", variant.price, variant.renewDate)
            }
            else if (variant.period == BillingPeriod.MONTH) {
                text = Localization.localize("Cancel anytime") + ".\n" +
                        Localization.format("You will be billed {0} for a 1 month subscription that will renew automatically at {1}, billed monthly.", variant.price, variant.renewDate)
            }
        }
        TypefaceUtil.setVisible(view, text.isNotEmpty())
        view.text = text
    }

    /**
     * The nav-bar height is subtracted only at ROTATION_90. For example, 1080 px with a 48.6 px
     * bar gives 1080 - 49 = 1031.
     */
    protected open fun getAvailableHeight():Int {
        var height = this.resources.displayMetrics.heightPixels
        if (ScreenUtils.getRotation(this) == Surface.ROTATION_90) {
            height -= ScreenUtils.getNavigationBarHeight(applicationContext).roundToInt()
        }
        return height
    }

    /**
     * Here the bar height is subtracted from the width only at ROTATION_180.
     */
    protected open fun getAvailableWidth():Int {
        var width = this.resources.displayMetrics.widthPixels
        if (ScreenUtils.getRotation(this) == Surface.ROTATION_180) {
            width -= ScreenUtils.getNavigationBarHeight(applicationContext).roundToInt()
        }
        return width
    }

    /**
     * Order matters: the extras and portrait must be set before updateLayoutMode, and wideLayout
     * before setupViews builds the pager. The listeners added here are removed in doDestroy.
     */
    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.subscription_activity)
        pageIndex = intent.getIntExtra("pageIndex", 0)
        saleMode = intent.getBooleanExtra("saleMode", false)
        reminder = intent.getBooleanExtra("reminder", false)
        largeScreen = resources.getBoolean(R.bool.large_screen)
        portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        updateLayoutMode()

        if (largeScreen) {
            // On large screens the window is sized explicitly to the available width and height.
            window.setLayout(getAvailableWidth(), getAvailableHeight())
        }
        setupViews()
        val saleTitle = findViewById<View>(R.id.sale) as TextView
        TypefaceUtil.setVisible(saleTitle, saleMode)
        if (saleMode) {
            var percent = HostApp.getInstance().saleInfo.percent
            saleTitle.text = Localization.format("Sale! {0}% off", percent.toString())
        }

        val restoreButton = findViewById<TextView>(R.id.restore_purchases)
        restoreButton.text = Localization.localize("Restore purchases")
        restoreButton.setOnClickListener { restorePurchases() }

        val subscriptionManager = HostApp.getInstance().subscriptionManager
        val purchaseStore = subscriptionManager.purchaseStore
        val billingManager = subscriptionManager.billingManager

        purchaseStore.listeners.add(subscriptionChangeListener)
        billingManager.purchaseObservable.add(purchasesListener)

        // On a fresh start the query loads. After a recreation, a restored picker just needs its
        // section made visible again.
        if (savedInstanceState == null) {
            loadSkusIfNeeded()
        }
        else if (pickerFragment != null) {
            TypefaceUtil.setVisible(subscriptionsSection, true)
        }

    }

    /**
     * Returns null until a query has succeeded, so the host adds no picker before the products are
     * known.
     */
    override fun doCreateFragment(savedInstanceState: Bundle?): Fragment? {
        if (!fragmentReady) return null
        return createPickerFragment()
    }

    /**
     * The reminder is recorded only in sale mode with the checkbox shown: checked stores a due
     * time, and unchecked stores -1 under "sale".
     */
    override fun doDestroy() {
        fragmentReady = false

        val subscriptionManager = HostApp.getInstance().subscriptionManager
        val purchaseStore = subscriptionManager.purchaseStore
        val billingManager = subscriptionManager.billingManager

        purchaseStore.listeners.remove(subscriptionChangeListener)
        billingManager.purchaseObservable.remove(purchasesListener)

        if (saleMode && remindMeCheckBox.visibility == View.VISIBLE) {
            if (remindMeCheckBox.isChecked) {
                var now = PreferenceStore.currentTime()
                var delay = PreferenceHelper.getLong("saleDelay", DEFAULT_SALE_DELAY_MS)
                // The stored delay is doubled here so each accepted reminder waits twice as long
                // as the previous one; the delay and the absolute due time ("sale") are kept under
                // separate keys. With a stored delay of 1000 and now at 50000, the due time
                // written is 51000 and the next delay 2000.
                PreferenceHelper.setLong("saleDelay", 2 * delay)
                delay += now
                PreferenceHelper.putLong("sale", delay)
            }
            else {
                PreferenceHelper.putLong("sale", -1L)
            }
        }
    }

    /**
     * Request code 1 is the one purchaseSku passes to launchPurchaseFlow.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            HostApp.getInstance().subscriptionManager.billingManager.handleActivityResult(data)
        }
        else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Only a real orientation change rebuilds the pager. Other configuration changes keep the
     * current adapter.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val currentOrientation = if (portrait) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
        if (currentOrientation != newConfig.orientation) {
            portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
            recreatePager()
        }
    }
    
    /**
     * Auto-scroll restarts on every start when dots are shown. The query is retried only once the
     * base class reports isReady.
     */
    override fun onStart() {
        super.onStart()
        autoScroll = showDots
        scheduleAutoScroll()
        if (isReady) {
            loadSkusIfNeeded()
        }

    }

    /**
     * The callback is detached before cancel so it does not run for this task, and the guard is
     * cleared so the next onStart can load again.
     */
    override fun onStop() {
        autoScroll = false
        val task = skuDetailsTask
        if (task != null) {
            task.onFinishCallback = null
            if (task.isRunning) {
                task.cancel()
            }
            skuDetailsTask = null
        }
        super.onStop()
    }


    companion object {
        private const val TAG = "SubscriptionActivity"
        /** The wait before the first sale reminder; each accepted reminder doubles it. */
        private const val DEFAULT_SALE_DELAY_MS = 24 * 60 * 60 * 1000L
    }
}
