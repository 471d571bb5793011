/*
 * Manages native banner ads keyed by string id: each id maps to a bound view, a loader and a
 * loaded ad, each held in its own map. bindView() registers a view and then either renders the
 * cached ad or starts a load. A finished load goes through handleNativeAdLoaded(), which replaces
 * and destroys any previous ad and renders the new one. update() switches each view between a
 * "remove ads" stub and the ad container. One shared stopped flag, set by stop() or stopAll() and
 * cleared by start() for any id, makes ads that arrive later get destroyed instead of shown.
 * dispose() stops everything and empties all three maps.
 */
package yo.app.view.ads

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import rs.lib.mp.Log2
import app.ads.AdListener2 as AdListener
import app.ads.LoadableAd as AdLoader
import app.ads.AdBuilder as AdLoaderBuilder
import app.ads.NativeAd2 as NativeAd
import app.ads.NativeAdLoadListener as NativeAdListener
import app.ads.NativeAdView2 as NativeAdViewHolder
import rs.lib.mp.locale.Localization
import yo.app.R
import yo.host.HostApp
import yo.host.billing.PurchaseLauncher
import yo.lib.mp.model.location.LocationInfos

class NativeBannerViewController @JvmOverloads constructor(private val enablePersonalizedAds : Boolean = true) {
    private val viewMap = HashMap<String, View>()
    private val addLoaderMap = HashMap<String, AdLoader>()
    private val nativeAdMap = HashMap<String, NativeAd>()
    /**
     * Shared by all ids, so stopping one id also makes late-arriving ads for every other id be
     * discarded until start() is called again.
     */
    private var stopped = false
    var tag: String = ""
    var isLoggingEnabled: Boolean = false

    private val onNoAdsClick = View.OnClickListener { v ->
        log("onNoAdsClick")
        PurchaseLauncher.launch(v.context, 0)
    }

    /**
     * The previous ad for this id is destroyed even when the new one is discarded, so while
     * stopped the id ends up with no usable ad.
     */
    private fun handleNativeAdLoaded(id: String, ad: NativeAd) {
        Log2.write(Log2.level, "Admob.onUnifiedNativeAdLoaded()")
        log("onNativeAdLoaded: $id, stopped=$stopped")
        val previous = nativeAdMap[id]
        previous?.destroy()
        if (stopped) {
            ad.destroy()
            return
        }
        nativeAdMap.put(id, ad)
        renderAd(id)
    }

    /**
     * Returns early while a load for this id is still in progress. Otherwise the view must already
     * be bound, and checkNotNull throws if it is not. The new loader replaces any earlier one in
     * addLoaderMap.
     */
    private fun loadAd(id: String) {
        log("loadAd: $id")
        val loader = addLoaderMap[id]
        if (loader != null && loader.isLoading) return
        val view = checkNotNull(viewMap[id])
        val factory = HostApp.getInstance().adFactory
        val loaderBuilder: AdLoaderBuilder = factory.createAdBuilder(view.context, id).setNativeAdListener(object : NativeAdListener {
            override fun onNativeAdLoaded(ad: NativeAd) {
                handleNativeAdLoaded(id, ad)
            }
        }).setAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int, msg: String) {
                Log2.error("Admob.native.onAdFailedToLoad(), errorCode=$errorCode")
                log("onAdFailedToLoad: $id")
                if (stopped) return
            }

            override fun onAdClicked() {
                log("onAdClicked: $id")
                val bundle = Bundle()
                bundle.putString("ad_type", "native")
                HostApp.getInstance().analytics.logEvent("AdClick", bundle)
            }

            override fun onAdClosed() {
            }
        })

        // The location comes from the selected landscape's location and is coarsened to 1000 m
        // accuracy. It is only set when the remote flag is on and location info exists, and it is
        // cleared again when personalized ads are disabled.
        val adRequestBuilder = factory.createLocationBuilder()
        val isLocationEnabled = HostApp.getInstance().remoteConfigController.getBoolean("ad_set_location")
        val landscapes = HostApp.getInstance().model.landscapeModel
        val locationId = landscapes.resolveLocationId(landscapes.selectedLocationId)
        val info = LocationInfos.getInfo(locationId)
        if (info != null && isLocationEnabled) {
            val location = Location("myapp")
            val point = info.locationDescriptor
            location.latitude = point.latitude
            location.longitude = point.longitude
            location.accuracy = LOCATION_ACCURACY_IN_METERS
            adRequestBuilder.setLocation(location)
        }
        if (!enablePersonalizedAds) adRequestBuilder.clearLocation()
        val adLoader: AdLoader = loaderBuilder.build()
        // The built request is handed to the loader, and the loader is stored so that the next
        // loadAd() call can see isLoading.
        adLoader.setListener(adRequestBuilder.build())
        addLoaderMap[id] = adLoader
    }

    private fun log(message: String) {
        if (this.isLoggingEnabled) Log2.debug("NativeBannerViewController(" + this.tag + ")", message)
    }

    private fun populateUnifiedNativeAdView(viewHolder: NativeAdViewHolder, nativeAd: NativeAd) {

        (viewHolder.headlineView as TextView).text = nativeAd.headline

        val bodyView: TextView = viewHolder.bodyView as TextView
        // Throws if the ad has no body. The text size shrinks with body length: up to 40
        // characters gets 18dp, up to 80 gets 14dp and longer gets 12dp, so a 60-character body is
        // shown at 14dp.
        val body = checkNotNull(nativeAd.body)
        val bodyTextLength = body.length
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (bodyTextLength <= 40) 18.0f else if (bodyTextLength <= 80) 14.0f else 12.0f)
        bodyView.text = body

        (viewHolder.callToActionView as Button).text = nativeAd.callToAction
        val icon = nativeAd.icon
        if (icon == null || icon.drawable == null) {
            // INVISIBLE keeps the icon's space in the layout, while a missing price or rating
            // below uses GONE and collapses.
            viewHolder.iconView.visibility = View.INVISIBLE
        } else {
            (viewHolder.iconView as ImageView).setImageDrawable(icon.drawable)
            viewHolder.iconView.visibility = View.VISIBLE
        }
        if (nativeAd.price == null) {
            viewHolder.priceView.visibility = View.GONE
        } else {
            viewHolder.priceView.visibility = View.VISIBLE
            (viewHolder.priceView as TextView).text = nativeAd.price
        }
        val rating = nativeAd.starRating
        // A rating of zero is treated the same as having no rating, and the stars are hidden.
        if (rating != null && rating.toDouble() != 0.0) {
            (viewHolder.starRatingView as RatingBar).rating = rating.toFloat()
            viewHolder.starRatingView.visibility = View.VISIBLE
        } else {
            viewHolder.starRatingView.visibility = View.GONE
        }
        // Called after every asset view has been filled in, so the holder is given a fully
        // populated layout.
        viewHolder.setNativeAd(nativeAd)
    }

    /**
     * Requires the view for this id to be bound. update() runs even when there is no ad, so the
     * stub is shown instead.
     */
    private fun renderAd(id: String) {
        log("renderAd: $id")
        val container = checkNotNull(viewMap[id]).findViewById<ViewGroup>(R.id.ad_container)
        val ad = nativeAdMap[id]
        if (ad != null) {
            renderAd(container, ad)
        }
        update(id)
    }

    /**
     * Does nothing when no view is bound for the id. The stub and the ad container are always set
     * to opposite visibilities, and tapping the stub opens the purchase flow.
     */
    private fun update(id: String) {
        val ad = nativeAdMap[id]
        var hasAd = ad != null
        val view = viewMap[id] ?: return
        log("update: $id")
        val stub = view.findViewById<ViewGroup>(R.id.stub)
        stub.visibility = if (hasAd) View.GONE else View.VISIBLE
        stub.setOnClickListener(onNoAdsClick)
        if (!hasAd) updateStub(id)
        val adsContainer = view.findViewById<ViewGroup>(R.id.ad_container)
        adsContainer.visibility = if (hasAd) View.VISIBLE else View.GONE
    }

    private fun updateStub(id: String) {
        val view = viewMap[id] ?: return
        // The layout may not contain this text view, so a missing one is simply left alone.
        val textView: TextView? = view.findViewById(R.id.ads_remove_text) as TextView?
        if (textView != null) textView.text = Localization.localize("Remove ads")
    }

    /**
     * A cached ad is rendered right away without a new load; otherwise start() shows the stub and
     * begins loading.
     */
    fun bindView(id: String, view: View) {
        log("bindView: $id, $view")
        viewMap[id] = view
        if (!nativeAdMap.containsKey(id)) {
            start(id)
            return
        }
        renderAd(id)
    }

    fun dispose() {
        log("dispose")
        stopAll()
        viewMap.clear()
        addLoaderMap.clear()
        nativeAdMap.clear()
    }

    /**
     * Clears the shared stopped flag for all ids before the load starts, so an ad that arrives
     * next is kept.
     */
    fun start(id: String) {
        log("start: $id")
        stopped = false
        update(id)
        loadAd(id)
    }

    /**
     * The ad's views are removed from the container before the ad is destroyed. Afterwards
     * update() shows the stub, and the shared flag is set for all ids.
     */
    fun stop(id: String) {
        log("stop: $id")
        val ad = nativeAdMap[id]
        if (ad != null) {
            val view = checkNotNull(viewMap[id])
            val adContainer = view.findViewById<ViewGroup>(R.id.ad_container)
            adContainer.removeAllViews()
            ad.destroy()
            nativeAdMap.remove(id)
        }
        update(id)
        stopped = true
    }

    fun stopAll() {
        // Iterates over a copy of the bound ids, and sets the flag even when no view is bound.
        val ids = ArrayList(viewMap.keys)
        log("stopAll: " + ids.size)
        for (id in ids) {
            stop(id)
        }
        stopped = true
    }

    companion object {
        const val LOCATION_ACCURACY_IN_METERS = 1000.0f
    }

    /**
     * Inflates a fresh ad layout through the ad factory and wires each asset view by its id. It
     * then replaces whatever the container held and logs an impression, so every render, including
     * a re-bind of a cached ad, logs one.
     */
    private fun renderAd(adsContainer: ViewGroup, nativeAd: NativeAd) {
        val adView = adsContainer.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val adFactory = HostApp.getInstance().adFactory
        val viewHolder = adFactory.inflateNativeAdView(adView)

        val attributionView = viewHolder.getViewById(R.id.ad_attribution) as TextView
        attributionView.text = "Ad"

        viewHolder.headlineView = viewHolder.getViewById(R.id.ad_headline)
        viewHolder.bodyView = viewHolder.getViewById(R.id.ad_body)
        viewHolder.callToActionView = viewHolder.getViewById(R.id.ad_call_to_action)
        viewHolder.iconView = viewHolder.getViewById(R.id.ad_icon)
        viewHolder.starRatingView = viewHolder.getViewById(R.id.ad_stars)
        viewHolder.priceView = viewHolder.getViewById(R.id.ad_price)

        populateUnifiedNativeAdView(viewHolder, nativeAd)
        adsContainer.removeAllViews()
        adsContainer.addView(viewHolder.view)
        val bundle = Bundle()
        bundle.putString("ad_type", "native")
        HostApp.getInstance().analytics.logEvent("AdImpression", bundle)
    }
}
