/*
 * Decides when to show a full-screen interstitial. The app lifecycle, native windows, server state
 * and ad loading all call update(), which acts only while a request from requestShow() is pending
 * and every gating condition holds. The first few granted requests only preload the native splash
 * ad; after that, show() runs only when the timeout timer is idle, and it restarts the timer.
 * show() opens either the ad dialog or an in-house paid-feature offer, and isVisible blocks a
 * second interstitial until that one closes. start() registers the listeners and dispose() removes
 * them.
 */
package yo.app.view.ads

import rs.lib.mp.Analytics
import rs.lib.mp.Config
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.Localization
import rs.lib.mp.time.RepeatTimer
import yo.activity.MainFragment
import yo.app.AppContext
import yo.app.R
import yo.host.HostApp
import yo.host.model.AppStore
import yo.host.model.PlatformInfo
import lib.android.DeviceInfo
import yo.host.model.options.PreferenceStore
import yo.host.ui.PaidFeatureOffer

/**
 * Each instance reads its timeout, minimal launch count and skip count from remote config when it
 * is constructed.
 */
class InterstitialController(var app: AppContext) {
    // the timer only limits how often interstitials are shown
    private val tickWait: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
        }
    }
    private var timeoutTimer: RepeatTimer? = null
    private var isShowRequested: Boolean = false
    /**
     * Counts every call to show(); it is never reset, so it drives the every-fourth rule in
     * show().
     */
    private var interstitialCounter = 0
    /**
     * Number of granted requests still to be turned into preloads instead of shows; update()
     * decrements it.
     */
    private var skipCountdown: Long = 0
    private var firstSkipCountdown: Long = 0
    private var minimalLaunchCount: Long = 0
    /**
     * Set by dispose() so that a server-state change arriving afterwards does not call update().
     */
    private var isDisposing: Boolean = false

    var isVisible: Boolean = false
        private set

    init {
        this.skipCountdown = this.firstSkipCountdown
        this.minimalLaunchCount = 10

        val remoteConfigController = HostApp.getInstance().remoteConfigController
        // The remote value is in seconds and is scaled to milliseconds, so 60 becomes 60000.
        this.timeoutTimer = RepeatTimer(remoteConfigController.getLong("interstitial_timeout_sec") * 1000, 1)
        this.timeoutTimer!!.onTick.addEventListener(this.tickWait)
        this.minimalLaunchCount = remoteConfigController.getLong("interstitial_minimal_launch_count")
        this.firstSkipCountdown = remoteConfigController.getLong("interstitial_first_skip_count")
        this.skipCountdown = this.firstSkipCountdown
    }

    /**
     * Opens a non-cancelable offer that takes the user to the given tab, and tells MainFragment
     * when the offer opens and closes. The caller's onClose runs after MainFragment has been told
     * about the close.
     */
    private fun openPaidFeatureOffer(title: String, description: String?, icon: Int, tab: Int, onClose: Runnable?) {
        val activity = app.mainFragment.activity
        val offer = PaidFeatureOffer(activity, title, description, tab)
        offer.cancelable = false
        offer.setDrawableId(icon)
        offer.onCloseSignal.add {
            (app.mainFragment as MainFragment).onOfferClose()
            onClose?.run()
        }
        (app.mainFragment as MainFragment).onOfferOpen()
        offer.setCallback { app.openTab(tab) }
    }


    fun dispose() {
        isDisposing = true
        this.timeoutTimer?.onTick?.removeEventListener(this.tickWait)
        this.timeoutTimer = null

        this.app.onStart.removeEventListener(this.onStart)
        this.app.onStop.removeEventListener(this.onStop)
        this.app.onNativeWindowOpen.removeEventListener(this.onNativeWindowOpen)
        this.app.onNativeWindowClose.removeEventListener(this.onNativeWindowClose)
        HostApp.getInstance().model.serverState.onChange.removeEventListener(this.onLicenseChange)

        this.app.nativeSplashAd.onLoadFinish.removeEventListener(this.onAdLoadFinish)
    }

    /**
     * The request stays pending until some later update() finds that every condition holds.
     */
    fun requestShow() {
        isShowRequested = true
        update()
    }

    fun show() {
        val nativeSplashAd = this.app.nativeSplashAd
        this.interstitialCounter++
        val loaded = nativeSplashAd.isLoaded
        val params = HashMap<String, String>()
        params["loaded"] = loaded.toString() + ""
        Analytics.logEvent("interstitial_show", params)
        // The counter is incremented before this check, so the 4th, 8th and so on call shows the
        // in-house offer. So does any call made while the ad is not loaded.
        if (this.interstitialCounter % 4 == 0 || !loaded) {
            showYoInterstitial(Runnable { isVisible = false })
            return
        }

        // Cleared only by the dialog's close callback, so update() refuses to show another one
        // until then.
        isVisible = true // do not show two interstitials at once
        app.dialogs.openDialog {
            isVisible = false
        }
    }

    fun showYoInterstitial(onClose: Runnable) {
        // The second draw only happens when the first one fails, so the three offers appear with
        // probabilities of about 1/2, 1/4 and 1/4.
        if (Math.random() < 0.5) {
            openPaidFeatureOffer(Localization.localize("No advertising"), Localization.localize("Get rid of these pesky ads"), R.drawable.new_york_no_ads, 0, onClose)
        } else if (Math.random() < 0.5) {
            openPaidFeatureOffer(Localization.localize("All landscapes available"), null, R.drawable.all_landscapes_available, 1, onClose)
        } else {
            openPaidFeatureOffer(Localization.localize("Forecast in notification area"), null, R.drawable.notification_forecast, 2, onClose)
        }
    }

    fun start() {
        app.onStart.addEventListener(onStart)
        app.onStop.addEventListener(onStop)
        this.app.onNativeWindowOpen.addEventListener(onNativeWindowOpen)
        this.app.onNativeWindowClose.addEventListener(onNativeWindowClose)
        HostApp.getInstance().model.serverState.onChange.addEventListener(onLicenseChange)

        this.app.nativeSplashAd.onLoadFinish.addEventListener(this.onAdLoadFinish)
    }

    fun update() {
        val serverState = HostApp.getInstance().model.serverState
        // The launch count must be strictly greater than the minimum: with a minimum of 10, the
        // 11th launch is the first that qualifies.
        var canShow = isShowRequested &&
                !isVisible &&
                serverState.isReady && !serverState.isBusy &&
                !app.isStartupBlocked &&
                !serverState.isPaused &&
                !DeviceInfo.isLowMemory() &&
                (!PreferenceStore.isFirstRun() || Config.isDebugAds) &&
                !app.isBlockingUiActive &&
                (Config.isTest || PreferenceStore.getLaunchCount() > this.minimalLaunchCount) &&
                PlatformInfo.store != AppStore.HUAWEI

        // The request is consumed as soon as the conditions pass, so if the skip countdown or a
        // running timer then blocks it, it is dropped rather than retried.
        if (canShow) isShowRequested = false

        // With a first skip count of 2, the first two granted requests only start loading the ad,
        // and the third one can show it.
        if (canShow && this.skipCountdown > 0) { // skip early requests, but preload the ad
            val nativeSplashAd = app.nativeSplashAd
            if (!nativeSplashAd.isLoading && !nativeSplashAd.isLoaded) {
                nativeSplashAd.load()
            }
            this.skipCountdown--
            canShow = false
        }
        // A running timer means an interstitial was shown within the timeout, so this request is
        // dropped.
        if (canShow && this.timeoutTimer?.isRunning != true) {
            this.timeoutTimer?.reset()
            this.timeoutTimer?.start()
            show()
        }
    }

    private val onStop = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            update()
        }
    }

    private val onStart = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            update()
        }
    }

    private val onNativeWindowOpen = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            update()
        }
    }

    private val onNativeWindowClose = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            update()
        }
    }

    private val onAdLoadFinish = object : EventListener<AdLoadEvent> {
        override fun onEvent(event: AdLoadEvent?) {
            update()
        }
    }

    private val onLicenseChange = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            if (isDisposing) return
            update()
        }
    }

    companion object {
        private const val DEBUG = false
    }
}
