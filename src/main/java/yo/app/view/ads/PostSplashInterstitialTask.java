/*
 * Loads one interstitial ad as a task with a timeout, then lets the caller show it and be called
 * back when it goes away. doStart creates the ad, builds the request, starts the timer and sends
 * the request. Whichever comes first of ad loaded, load failure or timer tick finishes the task,
 * and the load and timeout paths each log a post_splash_interstitial_load result. doFinish removes
 * the load listener and stops the timer, and showAd later installs its own listener for the
 * display phase.
 */
package yo.app.view.ads;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.Log2;
import app.ads.AdListener2;
import app.ads.LocationAdBuilder;
import app.ads.ShowableAd;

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
import yo.app.AppContext;
import yo.host.HostApp;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;

public final class PostSplashInterstitialTask extends Task {

    private AppContext app;
    private ShowableAd interstitial;
    public long timeoutMs;
    private RepeatTimer timeoutTimer;

    public PostSplashInterstitialTask(AppContext app) {
        super();
        // The default timeout is 5000 ms. Callers may change the public field before start,
        // because doStart reads it when it builds the timer.
        timeoutMs = 5000;

        this.timeoutTick = new EventListener<Event>() {
            public void onEvent(Event e) {
                Log2.info("PsiLoadTask.timeout()");
                // A load result that arrives after this is ignored by the isFinished checks in
                // adListener.
                errorFinish(new RsError("timeout", Localization.translate("Error")));
                Map<String, String> properties = new HashMap<String, String>();
                properties.put("result", "timeout");
                Analytics.logEvent("post_splash_interstitial_load", properties);
            }
        };

        this.adListener = new AdListener2() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log2.info("PsiLoadTask.onAdLoaded()");
                // If the timeout already finished the task, this returns, so done is not called a
                // second time and no loaded result is logged.
                if (isFinished()) return;

                Map<String, String> properties = new HashMap<String, String>();
                properties.put("result", "loaded");
                Analytics.logEvent("post_splash_interstitial_load", properties);
                done();
            }

            @Override
            public void onAdFailedToLoad(int errorCode, String internalMessage) {
                Log2.warning("PsiLoadTask.onAdFailedToLoad()");

                // This is the same guard for failures that arrive after a timeout.
                if (isFinished()) return;

                Map<String, String> properties = new HashMap<String, String>();
                properties.put("result", "failed");
                Analytics.logEvent("post_splash_interstitial_load", properties);

                new AdLoadEvent().errorCode = errorCode;

                // A failure finishes the task with a generic RsError named error.
                errorFinish(new RsError("error", Localization.translate("Error")));
            }
        };
        this.app = app;
    }

    private AdListener2 adListener;

    @Override
    protected void doStart() {
        Log2.info("PsiInterstitialTask.doStart()");
        Context context = this.app.getContext();
        this.interstitial = HostApp.getInstance().adManager.createShowableAd(context);
        this.interstitial.setAdUnitId("YOUR_POST_SPLASH_AD_UNIT_ID");
        this.interstitial.setAdListener(this.adListener);
        LocationAdBuilder requestBuilder = HostApp.getInstance().adManager.createLocationBuilder();

        ConsentController consent = this.app.getConsentController();
        if (consent != null && !consent.isPersonalizedAdsAllowed()) {
            requestBuilder.clearLocation();
        }

        // Unlike the other loaders, location is sent here whenever personalized ads are allowed,
        // regardless of the ad_set_location setting.
        LocationModel locationModel = HostApp.getInstance().getModel().getLandscapeModel();
        String currentId = locationModel.resolveId(locationModel.getCurrentId());
        LocationDescriptor point = LocationInfos.get(currentId).getLocationDescriptor();
        Location location = new Location("sampleapp");
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        location.setAccuracy(1000);
        // A null consent controller counts as allowing the location.
        if (consent == null || consent.isPersonalizedAdsAllowed()) {
            requestBuilder.setLocation(location);
        }

        // The timer starts just before the request is sent, so timeoutMs covers the load itself.
        this.timeoutTimer = new RepeatTimer(this.timeoutMs, 1);
        this.timeoutTimer.onTick.add(this.timeoutTick);
        this.timeoutTimer.start();
        this.interstitial.setLoadListener(requestBuilder.build());
    }

    @Override
    protected void doCancel() {
    }

    @Override
    protected void doFinish(TaskEvent e) {
        Log2.info("PsiInterstitialTask.doFinish()");
        // Detaching adListener stops load callbacks that arrive after the task finished from
        // running. showAd attaches a separate listener.
        this.interstitial.setAdListener(null);
        this.timeoutTimer.onTick.remove(this.timeoutTick);
        this.timeoutTimer.stop();
    }


    private EventListener<Event> timeoutTick;

    public final boolean isAdLoaded() {
        // This needs doStart to have run, because the interstitial is created there.
        return this.interstitial.isLoaded();
    }

    public final void showAd(final Runnable callback) {
        Log2.info("PsiLoadTask.showAd(), loaded=" + this.interstitial.isLoaded());
        // Calling showAd when the ad is not loaded throws, for example after the task ended on
        // timeout.
        if (!this.interstitial.isLoaded()) {
            throw new IllegalStateException("Interstitial is not loaded");
        }
        // This display listener replaces the one removed in doFinish. The callback runs when the
        // user closes the ad or leaves the app through it, so the caller resumes in both cases.
        this.interstitial.setAdListener(new AdListener2() {
            public void onAdOpened() {
                Log2.info("PsiLoadTask.onAdOpened()");
            }

            public void onAdClosed() {
                Log2.info("PsiLoadTask.adClosed()");
                callback.run();
            }

            public void onAdLeftApplication() {
                Log2.info("PsiLoadTask.onAdLeftApplication()");
                callback.run();
            }

            public void onAdImpression() {
                Log2.info("PsiLoadTask.onAdImpression()");
                Bundle eventBundle = new Bundle();
                eventBundle.putString("ad_type", "interstitial");
                HostApp.getInstance().analytics.logEvent("AdImpression", eventBundle);
            }

            // As in the load phase, each click is logged under both the general Analytics name and
            // the host AdClick event.
            public void onAdClicked() {
                Analytics.logEvent("interstitial_ad_clicked", null);
                Bundle eventBundle = new Bundle();
                eventBundle.putString("ad_type", "interstitial");
                HostApp.getInstance().analytics.logEvent("AdClick", eventBundle);
            }
        });
        Log2.info("PsiLoadTask, before show()");
        this.interstitial.show();
    }
}
