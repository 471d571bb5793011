/*
 * Runs one native ad load as a task on behalf of a NativeSplashAdOwner. doStart may start a
 * timeout timer, then builds an ad loader whose native-ad callback hands the ad to the owner and
 * completes the task, and sends a request that may carry the current location. A load failure ends
 * the task with an AdLoadError holding the network code; a timeout ends it with an RsError named
 * timeout. Click and close callbacks are forwarded to the owner, and doFinish detaches the timer.
 */
package yo.app.view.ads;

import android.content.Context;
import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.Log2;
import app.ads.AdBuilder;
import app.ads.AdListener2;
import app.ads.LoadableAd;
import app.ads.LocationAdBuilder;
import app.ads.NativeAd2;
import app.ads.NativeAdLoadListener;

import rs.lib.mp.Analytics;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.climate.LocationDescriptor;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.RepeatTimer;

import yo.activity.ConsentController;
import yo.host.HostApp;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;

public final class NativeSplashAdLoadTask extends Task {
    private NativeSplashAdOwner owner;
    /**
     * Zero, the default, means no timeout timer is created. Any other value is passed to the timer
     * and also decides whether doFinish stops it.
     */
    public long timeoutMs;
    private RepeatTimer timeoutTimer;
    private LoadableAd adLoader;
    private AdListener2 adListener;

    public NativeSplashAdLoadTask(NativeSplashAdOwner owner) {
        super();
        this.adListener = new AdListener2() {
            @Override
            public void onAdClicked() {
                owner.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                owner.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode, String internalMessage) {
                // A failure reported after the task was cancelled or already finished, for example
                // by the timeout, is ignored so the task does not finish twice.
                if (isCancelled()) return;
                if (isFinished()) return;

                Log2.warning("Admob.native.onAdFailedToLoad(), errorCode=" + errorCode);
                AdLoadError error = new AdLoadError(errorCode);
                errorFinish(error);
            }
        };
        this.timeoutTick = new EventListener<Event>() {
            public void onEvent(Event e) {
                Log2.info("NativeSplashAdLoadTask.timeout()");
                // This is a plain RsError, not an AdLoadError. NativeSplashAdOwner maps such
                // errors to AdLoadError.CODE_TIMEOUT.
                errorFinish(new RsError("timeout", Localization.translate("Error")));
                Map<String, String> properties = new HashMap<String, String>();
                properties.put("result", "timeout");
                Analytics.logEvent("post_splash_interstitial_load", properties);
            }
        };
        this.owner = owner;
    }

    private EventListener<Event> timeoutTick;

    @Override
    protected void doStart() {
        Log2.info("PsiInterstitialTask.doStart()");
        Context context = this.owner.getContext();
        if (this.timeoutMs != 0) {
            // The timer starts before the request is built and sent, so the timeout covers the
            // whole load.
            this.timeoutTimer = new RepeatTimer(this.timeoutMs, 1);
            this.timeoutTimer.onTick.add(this.timeoutTick);
            this.timeoutTimer.start();
        }
        AdBuilder adBuilderA = HostApp.getInstance().adManager.createAdBuilder(context,
                "YOUR_NATIVE_AD_UNIT_ID");
        AdBuilder adBuilderB = adBuilderA.setNativeAdListener(new NativeAdLoadListener() {
            @Override
            public void onNativeAdLoaded(NativeAd2 nativeAd) {
                Log2.logTo(Log2.defaultTarget, "Admob.onUnifiedNativeAdLoaded()");
                // The owner's previous ad is destroyed first, whatever then happens to the new
                // one.
                NativeAd2 currentAd = NativeSplashAdLoadTask.this.owner.getAd();
                if (currentAd != null) {
                    currentAd.destroy();
                }

                // A cancelled or finished task, for instance one ended by the timeout, has no one
                // to take the ad, so the ad is destroyed here to release it.
                if (NativeSplashAdLoadTask.this.isCancelled()) {
                    nativeAd.destroy();
                    return;
                }

                if (NativeSplashAdLoadTask.this.isFinished()) {
                    nativeAd.destroy();
                    return;
                }

                // If the owner is being disposed, the ad is destroyed instead of stored. The task
                // still completes with done, so the owner's finish listener runs.
                if (NativeSplashAdLoadTask.this.owner.isDisposing()) {
                    nativeAd.destroy();
                } else {
                    NativeSplashAdLoadTask.this.owner.setAd(nativeAd);
                }

                done();
            }
        });
        AdBuilder loaderBuilder = adBuilderB.setAdListener(this.adListener);
        LocationAdBuilder requestBuilder = HostApp.getInstance().adManager.createLocationBuilder();

        LocationModel locationModel = HostApp.getInstance().getModel().getLandscapeModel();
        String currentId = locationModel.resolveId(locationModel.getCurrentId());
        // Location is considered only when the current id resolves. It is then sent only if
        // ad_set_location is on.
        if (currentId != null) {
            boolean setLocation = HostApp.getInstance().getSettings().getBoolean("ad_set_location");

            LocationDescriptor point = LocationInfos.get(currentId).getLocationDescriptor();
            if (setLocation) {
                Location location = new Location("sampleapp");
                location.setLatitude(point.getLatitude());
                location.setLongitude(point.getLongitude());
                location.setAccuracy(1000);
                requestBuilder.setLocation(location);
            }
        }

        ConsentController gdprController = this.owner.getGdprController();
        // This runs after the location step, so missing personalized-ads consent removes any
        // location set above.
        if (gdprController != null && !gdprController.isPersonalizedAdsAllowed()) {
            requestBuilder.clearLocation();
        }
        LoadableAd adLoader = loaderBuilder.build();
        // Results come back through the native-ad listener and the ad listener that were set on
        // the builder above.
        adLoader.setListener(requestBuilder.build());
        this.adLoader = adLoader;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        Log2.info("PsiInterstitialTask.doFinish()");
        // This is the same check as in doStart: the timer exists only when timeoutMs was non-zero.
        if (this.timeoutMs != 0) {
            this.timeoutTimer.onTick.remove(this.timeoutTick);
            this.timeoutTimer.stop();
        }
    }

    public final AdListener2 getAdListener() {
        return this.adListener;
    }

    /**
     * The loader built in doStart was given the listener held at that moment, so a listener set
     * after start does not reach it.
     */
    public final void setAdListener(AdListener2 adListener) {
        this.adListener = adListener;
    }

    @Override
    protected void doCancel() {
    }

}
