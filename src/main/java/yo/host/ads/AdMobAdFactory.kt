/*
 * Creates the AdMob-backed ad objects the app reaches through its ad factory interface: banner,
 * native, rewarded, interstitial, app-open and video ads, plus fixed and adaptive banner sizes.
 * Constructing the factory starts the Mobile Ads SDK asynchronously and, in debug builds,
 * registers test devices before any request is made. Each create method builds a new wrapper,
 * except the two fixed sizes, which are shared instances.
 */
package yo.host.ads

import android.content.Context
import android.view.LayoutInflater
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.nativead.NativeAdView
import yo.app.R
import app.ads.AdViewFactory as AdFactory
import app.ads.FullScreenAd as AdLoaderController
import app.ads.LocationAdBuilder as AdProvider
import app.ads.AdSize2 as AdSizeSpec
import app.ads.BannerAd as BannerAdController
import app.ads.ShowableAd as InterstitialAdController
import app.ads.NativeAdView2 as NativeAdController
import app.ads.RewardedAdLoader as RewardedAdController
import app.ads.AdBuilder as VideoAdController
import lib.android.ui.screen.ScreenUtils
import rs.lib.mp.Config
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2

class AdMobAdFactory : AdFactory {
    /**
     * The initialization status is ignored; the callback only logs that the SDK is ready.
     */
    private fun onAdMobInitialized(status: InitializationStatus) {
        Log2.log("adMob initialized")
    }

    override fun createSmartAdSize(): AdSizeSpec {
        return smartBannerAdSize
    }

    override fun createBannerAd(context: Context): BannerAdController {
        return BannerAdView(context)
    }

    override fun createAdSizeForWidth(context: Context, bannerWidth: Int): AdSizeSpec {
        val webWidth = ScreenUtils.toDisplayWidth(bannerWidth)
        // The AdMob call expects a width in dp, so bannerWidth goes through
        // ScreenUtils.toDisplayWidth first; the returned height depends on the current
        // orientation.
        val androidSize: AdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, webWidth)
        return AdSizeAd(androidSize)
    }

    override fun inflateNativeAdView(layoutInflater: LayoutInflater): NativeAdController {
        // Inflated with no parent, so layout params on the layout root are not applied; the cast
        // throws if that root is not a NativeAdView.
        val adView: NativeAdView = layoutInflater.inflate(R.layout.native_ad_view, null) as NativeAdView
        return NativeAdHolder(adView)
    }

    override fun createAdSize(): AdSizeSpec {
        return bannerAdSize
    }

    override fun createRewardedAd(context: Context, id: String): RewardedAdController {
        return RewardedAdWrapper(context, id)
    }

    override fun createNativeAdView(layoutInflater: LayoutInflater): NativeAdController {
        // Same as inflateNativeAdView but with the small layout, so callers choose the size by
        // method.
        val adView: NativeAdView = layoutInflater.inflate(R.layout.native_ad_view_small, null) as NativeAdView
        return NativeAdHolder(adView)
    }

    override fun createShowableAd(context: Context): InterstitialAdController {
        return InterstitialAdWrapper(context)
    }

    override fun createFullScreenAd(context: Context): AdLoaderController {
        return AppOpenAdLoader(context)
    }

    override fun createLocationBuilder(): AdProvider {
        // No location-based ads are provided by this factory.
        return NoAdProvider()
    }

    override fun createAdBuilder(context: Context, unitId: String): VideoAdController {
        // The myTarget mediation SDK's 5 MB (5,242,880) limit was set here; that SDK is not in this build.
        return VideoAdLoader(context, unitId)
    }

    companion object {
        /**
         * Created once and returned by createAdSize and createSmartAdSize on every call.
         */
        private val bannerAdSize = AdSizeAd(AdSize.BANNER)
        private val smartBannerAdSize = AdSizeAd(AdSize.SMART_BANNER)
    }

    init {
        // Uses the global context from ContextHolder rather than any context passed to the create
        // methods.
        MobileAds.initialize(ContextHolder.getContext()) { onAdMobInitialized(it) }
        // Test device ids are registered only in debug builds.
        if (Config.isDebug) {
            val requestConfig: RequestConfiguration =
                MobileAds.getRequestConfiguration().toBuilder().setTestDeviceIds(
                    listOf(
                        "50F7483D989440B89466AA0614E4550D",
                        "4F4E4492F8191310F6FB57D6D09014B4",
                        "8400A1AA1F14205A92F3E4E4726ECAE6",
                    )
                ).build()

            // Replaces the global request configuration, so it applies to every ad request made
            // afterwards.
            MobileAds.setRequestConfiguration(requestConfig)
        }
    }
}
