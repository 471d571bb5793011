/*
 * Shows a dialog that hosts a native ad held by app.nativeSplashAdOwner. openDialog inflates
 * dialogLayoutId and lets the subclass build the dialog through doBuildDialog. It then either
 * shows an ad that is already loaded or starts a load and waits on onLoadFinish. showAd builds the
 * ad view with AdViewFactory, fills it and puts it into the adPlaceholderId frame. Dismissing the
 * dialog detaches both listeners and, unless dispose has set isFinishing, starts loading the next
 * ad; the dialog field is null whenever no dialog is open.
 */
package yo.app.view.ads

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import rs.lib.mp.Log2
import lib.android.DeviceInfo
import app.ads.AdViewFactory
import app.ads.NativeAd2 as NativeAd
import app.ads.NativeAdView2 as NativeAdView
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.Localization
import yo.app.AppContext as App
import yo.activity.MainFragment
import yo.app.R
import yo.host.HostApp

abstract class NativeSplashAdController(
    fragment: MainFragment,
    val dialogLayoutId: Int,
    val adPlaceholderId: Int
) {
    protected var fragment: MainFragment
    protected var dialog: AlertDialog? = null
    /**
     * Set only by dispose; once true, finished loads are ignored and dismissal no longer starts a
     * new load.
     */
    protected var isFinishing: Boolean = false
    /**
     * Read once per openDialog, when it is passed to setCancelable, so it must be set before the
     * dialog is opened.
     */
    protected var isDialogCancellable = true
    /**
     * Read on each back press by doBackPressed; false keeps the dialog open when back is pressed.
     */
    protected var isBackClosing = true

    init {
        this.fragment = fragment
    }

    protected val app: App
        get() = fragment.app

    /**
     * Added by showAd and removed on dismiss and dispose, so it only runs while an ad is in the
     * dialog.
     */
    private val onOrientationChange = object : EventListener<Any?> {
        /**
         * Hides the ad media in landscape.
         */
        override fun onEvent(e: Any?) {
            val dialog = dialog ?: return
            val media = dialog.findViewById<View>(R.id.ad_media) as FrameLayout
            // The media frame is GONE only on a phone whose fragment orientation is 2, and is made
            // visible again in every other case, so turning back restores it.
            media.visibility = if (DeviceInfo.isPhone && fragment.orientation == 2) FrameLayout.GONE else FrameLayout.VISIBLE
        }
    }

    private val onAdLoadFinish = object : EventListener<AdLoadEvent> {
        override fun onEvent(e: AdLoadEvent?) {
            Log2.log("NativeScreenOwner, onAdLoadFinish()")
            // After dispose, a late load result is dropped.
            if (isFinishing) {
                return
            }
            val event = e as AdLoadEvent
            if (event.errorCode != -1) {
                // skip failed ads loading
                return
            }
            // A successful load must have left an ad in the owner; checkNotNull throws
            // IllegalStateException if it did not.
            val ad = checkNotNull(app.nativeSplashAdOwner.ad)
            // A load that finishes while no dialog is open is not shown now; the next openDialog
            // picks it up through isLoaded.
            val dialog = dialog ?: return
            val placeholder = dialog.findViewById<View>(adPlaceholderId) as FrameLayout
            showAd(placeholder, ad)
        }
    }

    /**
     * Copies the ad's texts and images into the registered views. Each optional field without a
     * value hides its view rather than showing a blank, and the media view is hidden on a phone in
     * orientation 2.
     */
    private fun populateUnifiedNativeAdView(adViews: NativeAdView, nativeAd: NativeAd) {
        if (DeviceInfo.isPhone && fragment.orientation == 2) {
            adViews.mediaView.visibility = FrameLayout.GONE
        }
        (adViews.headlineView as TextView).text = nativeAd.headline
        (adViews.bodyView as TextView).text = nativeAd.body
        (adViews.callToActionView as Button).text = nativeAd.callToAction
        val icon = nativeAd.icon
        if (icon?.drawable == null) {
            adViews.iconView.visibility = FrameLayout.GONE
        } else {
            (adViews.iconView as ImageView).setImageDrawable(icon.drawable)
            adViews.iconView.visibility = FrameLayout.VISIBLE
        }
        if (nativeAd.price == null) {
            adViews.priceView.visibility = FrameLayout.GONE
        } else {
            adViews.priceView.visibility = FrameLayout.VISIBLE
            (adViews.priceView as TextView).text = nativeAd.price
        }
        val starRating = nativeAd.starRating
        // A rating of 0.0 is treated like a missing one, so an ad with starRating 0.0 shows no
        // stars.
        if (starRating == null || starRating == 0.toDouble()) {
            adViews.starRatingView.visibility = FrameLayout.GONE
        } else {
            (adViews.starRatingView as RatingBar).rating = starRating.toFloat()
            adViews.starRatingView.visibility = FrameLayout.VISIBLE
        }
        if (nativeAd.advertiser == null) {
            adViews.advertiserView.visibility = FrameLayout.GONE
        } else {
            (adViews.advertiserView as TextView).text = nativeAd.advertiser
            adViews.advertiserView.visibility = FrameLayout.VISIBLE
        }
        // Binds the populated view to the ad.
        adViews.setNativeAd(nativeAd)
    }

    /**
     * Detaches from the ad owner and the fragment and marks the controller finishing. The dialog
     * reference is dropped without dismissing the dialog, so a later dismissal still runs its
     * listener, which then skips loadAd.
     */
    open fun dispose() {
        app.nativeSplashAdOwner.onLoadFinish.remove(onAdLoadFinish)
        if (fragment.onOrientationChange.hasListener(onOrientationChange)) {
            fragment.onOrientationChange.remove(onOrientationChange)
        }
        isFinishing = true
        dialog = null
    }

    /**
     * Subclasses supply the builder for the inflated layout; openDialog afterwards sets that view
     * and isDialogCancellable on it, replacing any such settings made here.
     */
    protected abstract fun doBuildDialog(view: View): AlertDialog.Builder

    fun openDialog() {
        openDialog(null)
    }

    /**
     * The callback runs last in the dismiss listener, after the cleanup and
     * fragment.onAdDialogClose.
     */
    fun openDialog(callback: Runnable? = null) {
        val view = View.inflate(fragment.activity, dialogLayoutId, null)
        val builder = doBuildDialog(view)
        builder.setView(view)
        builder.setCancelable(isDialogCancellable)
        val dialog = builder.create()
        this.dialog = dialog
        val screen = app.nativeSplashAdOwner
        // Cleanup happens here so that every way of closing the dialog detaches the listeners and
        // clears the placeholder.
        dialog.setOnDismissListener { _ ->
            (view.findViewById<View>(adPlaceholderId) as FrameLayout).removeAllViews()
            screen.onLoadFinish.remove(onAdLoadFinish)
            if (fragment.onOrientationChange.hasListener(onOrientationChange)) {
                fragment.onOrientationChange.remove(onOrientationChange)
            }
            // Preloads the next ad so the next openDialog can show it at once.
            if (!isFinishing) {
                loadAd()
            }
            fragment.onAdDialogClose()
            this@NativeSplashAdController.dialog = null
            if (callback != null) {
                callback.run()
            }
        }
        // Returning true consumes every key event, so back never reaches the default cancel
        // handling and closing on back depends only on doBackPressed.
        dialog.setOnKeyListener { dialog: DialogInterface?, keyCode: Int, event: KeyEvent? ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                doBackPressed()
            }
            true
        }
        if (screen.isLoaded) {
            val ad = checkNotNull(screen.ad)
            val placeholder = view.findViewById<View>(adPlaceholderId) as FrameLayout
            showAd(placeholder, ad)
        } else {
            if (!screen.isLoading) {
                loadAd()
            }
        }
        // Registered in both branches, so an ad that arrives while the dialog is open replaces the
        // placeholder content.
        screen.onLoadFinish.add(onAdLoadFinish)
        fragment.onAdDialogOpen()
        dialog.show()
    }

    protected open fun doBackPressed() {
        if (isBackClosing) dialog?.dismiss()
    }

    /**
     * Skips when a load is already running, so overlapping calls from openDialog and dismissal
     * start only one request.
     */
    protected fun loadAd() {
        val screen = app.nativeSplashAdOwner
        if (screen.isLoading) {
            // the screen is already loading
            return
        }
        screen.load()
    }

    protected fun showAd(frameLayout: FrameLayout, nativeAd: NativeAd) {
        // Removing before adding keeps a single registration of the orientation listener when
        // showAd runs repeatedly.
        if (fragment.onOrientationChange.hasListener(onOrientationChange)) {
            fragment.onOrientationChange.remove(onOrientationChange)
        }
        fragment.onOrientationChange.add(onOrientationChange)
        val bundle = Bundle()
        bundle.putString("ad_type", "native")
        // Logs an AdImpression with ad_type native on every showAd call, including when a newer ad
        // replaces the one on screen.
        HostApp.getInstance().analytics.logEvent("AdImpression", bundle)
        val helper: AdViewFactory = HostApp.getInstance().adViewFactory
        val inflater = fragment.getLayoutInflater()
        val adViews = helper.createNativeAdView(inflater)
        val attributionView = adViews.view.findViewById<View>(R.id.ad_attribution) as TextView?
        if (attributionView != null) {
            val text = Localization.translate("Advertising")
            // When the translation comes back equal to its key, the text falls back to Ad.
            attributionView.text = if ("Advertising" == text) "Ad" else text
        }
        // The views must be registered before populateUnifiedNativeAdView, which reads them back
        // through the getters.
        adViews.setMediaView(adViews.getViewById(R.id.ad_media))
        adViews.setHeadlineView(adViews.getViewById(R.id.ad_headline))
        adViews.setBodyView(adViews.getViewById(R.id.ad_body))
        adViews.setCallToActionView(adViews.getViewById(R.id.ad_call_to_action))
        adViews.setIconView(adViews.getViewById(R.id.ad_icon))
        adViews.setPriceView(adViews.getViewById(R.id.ad_price))
        adViews.setStarRatingView(adViews.getViewById(R.id.ad_stars))
        adViews.setAdvertiserView(adViews.getViewById(R.id.ad_advertiser))
        populateUnifiedNativeAdView(adViews, nativeAd)
        // Clearing first leaves exactly one ad view in the placeholder even when a second ad
        // arrives.
        frameLayout.removeAllViews()
        frameLayout.addView(adViews.view)
    }
}
