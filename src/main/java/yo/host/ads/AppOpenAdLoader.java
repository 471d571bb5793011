/*
 * Loads and shows one app-open ad at a time, tracking load state in flags. loadAd raises the
 * loading flag, and the SDK callback later clears it and, on success, stores the ad and its load
 * time. showAd needs that stored ad and drops it once the user dismisses it, so another loadAd
 * must succeed before the next show. Load and show errors reach the app callbacks as integer
 * codes.
 */
package yo.host.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import app.ads.AdWrapper;
import app.ads.FullScreenAd;
import kotlin.jvm.internal.Intrinsics;

public final class AppOpenAdLoader implements FullScreenAd {
    private final Context context;
    /**
     * Starts empty; loadAd passes whatever value is current, so the id is empty if setAdUnitId was
     * never called.
     */
    private String adUnitId;

    /**
     * True only from a successful load until that ad is dismissed; starting a new load or a failed
     * load clears it.
     */
    private boolean loaded;
    private boolean loading;


    private long loadTime;
    private AppOpenAd appOpenAd;
    private boolean showing;

    public AppOpenAdLoader(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.adUnitId = "";
    }

    @Override
    public void setAdUnitId(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.adUnitId = value;
    }

    @Override
    public void loadAd(AdWrapper request, LoadCallback callback) {
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Flags are reset before the request, so isLoaded reports false while a new ad is in
        // flight even if an earlier one is still stored.
        this.loading = true;
        this.loaded = false;
        AppOpenAd.AppOpenAdLoadCallback cb = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAppOpenAdLoaded(AppOpenAd appOpenAd) {
                loading = false;
                loaded = true;
                AppOpenAdLoader.this.appOpenAd = appOpenAd;
                AppOpenAdLoader.this.loadTime = System.currentTimeMillis();
                callback.onAdLoaded();
            }

            @Override
            public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                loading = false;
                loaded = false;
                // A null error is reported as code -1, so the callback always gets an integer.
                callback.onAdFailedToLoad(loadAdError == null ? -1 : loadAdError.getCode());
            }
        };
        // Always requests portrait orientation; the result arrives later through cb, not as a
        // return value.
        AppOpenAd.load(context, getAdUnitId(), (AdRequest) request.getAd(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, cb);
    }

    @Override
    public void showAd(Activity activity, ShowCallback callback) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Throws when no ad has loaded yet or the last one was already dismissed.
        AppOpenAd localAd = this.appOpenAd;
        if (localAd == null) {
            throw new IllegalStateException("nativeAd is null");
        }
        localAd.show(activity, new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Clearing the stored ad makes a second showAd throw until another load succeeds.
                AppOpenAdLoader.this.appOpenAd = null;
                AppOpenAdLoader.this.showing = false;
                AppOpenAdLoader.this.loaded = false;
                callback.onAdClosed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // The stored ad and flags stay as they were; only the error code, or -1 for a null
                // error, is passed on.
                callback.onFailedToShow(adError == null ? -1 : adError.getCode());
            }

            @Override
            public void onAdShowedFullScreenContent() {
                AppOpenAdLoader.this.showing = true;
                callback.onAdOpened();
            }
        });
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    @Override
    public boolean isLoaded() {
        return this.loaded;
    }
}
