/*
 * A Task that loads the given full-screen ad with a location-targeted request and races the load
 * against a timer. doStart resolves the selected landscape location, builds a request carrying its
 * coordinates, starts the timer and calls loadAd; whichever comes first, a load callback or the
 * timer tick, finishes the task. The load callbacks return early once the task has finished, so a
 * late result is ignored. Each outcome logs an app_open_ad_load analytics event with result
 * loaded, failed or timeout, and doFinish detaches and stops the timer.
 */
package yo.app.view.ads;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.Log2;
import app.ads.AdWrapper;
import app.ads.FullScreenAd;
import app.ads.LocationAdBuilder;

import rs.lib.mp.Analytics;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.climate.LocationDescriptor;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.RepeatTimer;

import yo.host.HostApp;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;

/**
 * Loads the app open ad and finishes with an error if loading fails or takes longer than {@link #timeoutMs}.
 */
public final class AppOpenAdTask extends Task {
    /**
     * Read by doStart, so a new value takes effect only if set before start(); the constructor
     * sets 5000 ms.
     */
    public long timeoutMs;
    private RepeatTimer timeoutTimer;
    private final FullScreenAd ad;
    private final EventListener<Event> timeoutTick;

    public AppOpenAdTask(FullScreenAd ad) {
        super();
        this.ad = ad;
        this.timeoutMs = 5000L;
        // Fires when the timer reaches timeoutMs before a load callback, finishing the task with a
        // timeout error and logging the timeout result.
        this.timeoutTick = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                Log2.debug("AppOpenAdLoadTask.timeout()");
                AppOpenAdTask.this.errorFinish((new RsError("timeout", Localization.get("Error"))));
                Map<String, String> map = new HashMap<>();
                map.put("result", "timeout");
                Analytics.INSTANCE.logEvent("app_open_ad_load", map);
            }
        };
        this.setName("AppOpenAdTask");
    }

    public final FullScreenAd getAd() {
        return this.ad;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        Log2.debug("AppOpenAdTask.doFinish()");
        // Detaching the tick listener before stopping the timer keeps a later tick from calling
        // errorFinish on a finished task; the timer is the one doStart created.
        this.timeoutTimer.onTick.remove(this.timeoutTick);
        this.timeoutTimer.stop();
    }

    @Override
    protected void doStart() {
        Log2.debug("AppOpenAdTask.doStart()");
        LocationAdBuilder builder = HostApp.getInstance().adProvider.createLocationBuilder();
        LocationModel locationModel = HostApp.getInstance().getModel().getLandscapeModel();
        // The selected landscape id is resolved to a concrete location id; without one there are
        // no coordinates to target, so doStart throws.
        String locationId = locationModel.resolveId(locationModel.getSelectedId());
        if (locationId == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            LocationDescriptor locationPoint = LocationInfos.get(locationId).getLocationDescriptor();
            Location location = (new Location("app"));
            location.setLatitude(locationPoint.getLatitude());
            location.setLongitude(locationPoint.getLongitude());
            // Android Location accuracy is in meters, so the request states a 1000 m radius around
            // the location point.
            location.setAccuracy(1000.0F);
            builder.setLocation(location);
            // The timer starts before loadAd so a callback that never arrives is still bounded by
            // timeoutMs.
            this.timeoutTimer = (new RepeatTimer(this.timeoutMs, 1));
            this.timeoutTimer.onTick.add(this.timeoutTick);
            this.timeoutTimer.start();
            AdWrapper request = builder.build();
            this.ad.loadAd(request, new FullScreenAd.LoadCallback() {
                @Override
                public void onAdLoaded() {
                    Log2.info("AppOpenAdTask.onAdLoaded()");
                    // After a timeout has finished the task, a late success is dropped without
                    // logging.
                    if (AppOpenAdTask.this.isFinished()) {
                        return;
                    }
                    Map<String, String> data = new HashMap<>();
                    data.put("result", "loaded");
                    Analytics.INSTANCE.logEvent("app_open_ad_load", data);
                    AppOpenAdTask.this.done();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log2.info("AppOpenTask.onAdFailedToLoad()");
                    // Same guard as onAdLoaded: a failure after the timeout adds no second result
                    // event.
                    if (AppOpenAdTask.this.isFinished()) {
                        return;
                    }
                    Map<String, String> data = new HashMap<>();
                    data.put("result", "failed");
                    Analytics.INSTANCE.logEvent("app_open_ad_load", data);
                    AdLoadEvent event = new AdLoadEvent();
                    event.errorCode = errorCode;
                    AppOpenAdTask.this.errorFinish((new RsError("error", Localization.get("Error"))));
                }
            });
        }
    }
}
