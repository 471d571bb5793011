package yo.host.ads

import android.content.Context
import android.view.LayoutInflater
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.nativead.NativeAdView
import lib.ads.admob.R
import lib.android.ads.AdFactory
import lib.android.ads.AdLoaderController
import lib.android.ads.AdProvider
import lib.android.ads.AdSizeSpec
import lib.android.ads.BannerAdController
import lib.android.ads.InterstitialAdController
import lib.android.ads.NativeAdController
import lib.android.ads.RewardedAdController
import lib.android.ads.VideoAdController
import lib.android.ui.screen.ScreenUtils
import rs.lib.mp.Config
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2

/**
 * Creates AdMob-backed ad controllers and starts the Mobile Ads SDK once, on construction.
 */
class AdMobAdFactory : AdFactory {
    private fun onAdMobInitialized(status: InitializationStatus) {
        Log2.log("adMob initialized")
    }

    override fun getSmartBannerSize(): AdSizeSpec {
        return smartBannerAdSize
    }

    override fun createBannerAd(context: Context): BannerAdController {
        return BannerAdView(context)
    }

    /**
     * The banner width is converted with ScreenUtils.toDisplayWidth before AdMob picks an adaptive
     * anchored size for the current orientation.
     */
    override fun createAnchoredBannerSize(context: Context, bannerWidth: Int): AdSizeSpec {
        val webWidth = ScreenUtils.toDisplayWidth(bannerWidth)
        val androidSize: AdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, webWidth)
        return AdSizeAd(androidSize)
    }

    override fun inflateNativeAdView(layoutInflater: LayoutInflater): NativeAdController {
        // Inflated with no parent, so the caller must attach the view; the cast fails if the
        // layout root is not a NativeAdView.
        val adView: NativeAdView = layoutInflater.inflate(R.layout.native_ad_view, null) as NativeAdView
        return NativeAdHolder(adView)
    }

    override fun getBannerSize(): AdSizeSpec {
        return bannerAdSize
    }

    override fun createRewardedAd(context: Context, id: String): RewardedAdController {
        return RewardedAd(context, id)
    }

    override fun inflateNativeAdViewSmall(layoutInflater: LayoutInflater): NativeAdController {
        val adView: NativeAdView = layoutInflater.inflate(R.layout.native_ad_view_small, null) as NativeAdView
        return NativeAdHolder(adView)
    }

    override fun createInterstitialAd(context: Context): InterstitialAdController {
        return InterstitialAd(context)
    }

    override fun createAdLoader(context: Context): AdLoaderController {
        return AdLoader(context)
    }

    override fun createNoAdProvider(): AdProvider {
        return NoAdProvider()
    }

    override fun createVideoAdLoader(context: Context, unitId: String): VideoAdController {
        // Called with 5,242,880 (5 × 1024 × 1024) each time a video loader is made.
        com.my.target.common.e.b_2.l(5_242_880)
        return VideoAdLoader(context, unitId)
    }

    companion object {
        /**
         * Shared across instances because these fixed sizes never change.
         */
        private val bannerAdSize = AdSizeAd(AdSize.BANNER)
        private val smartBannerAdSize = AdSizeAd(AdSize.SMART_BANNER)
    }

    init {
        // Initialization is asynchronous; the callback only logs, and ads can be requested before
        // it fires.
        MobileAds.initialize(ContextHolder.getContext()) { onAdMobInitialized(it) }
        // Test device ids are registered only in debug builds, so those devices get test ads.
        if (Config.isDebug) {
            val requestConfig: RequestConfiguration =
                MobileAds.getRequestConfiguration().toBuilder().setTestDeviceIds(
                    listOf(
                        "50F7483D989440B89466AA0614E4550D",
                        "4F4E4492F8191310F6FB57D6D09014B4",
                        "8400A1AA1F14205A92F3E4E4726ECAE6",
                    )
                ).build()

            MobileAds.setRequestConfiguration(requestConfig)
        }
    }
}
