/*
 * Holds one full-screen ad created from the host ad provider and drives its load and show cycle.
 * load() starts an AppOpenAdTask on that ad and keeps it in loadTask, refusing a second load while
 * that field is set; setLoadTask is how the field changes from outside. showAd() does nothing
 * unless the ad reports loaded, logs an impression, then shows the ad and, on close or failed
 * show, starts a new load when no task is held and runs the caller's callback. resume, pause and
 * dispose only write debug logs.
 */
package yo.app.view.ads;

import android.app.Activity;
import android.os.Bundle;

import java.util.Arrays;

import rs.lib.mp.Log2;
import app.ads.FullScreenAd;

import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.Config;
import rs.lib.mp.Diagnostics;

import yo.host.HostApp;
import rs.lib.mp.ContextHolder;

/**
 * Owns the app open ad: loads it with {@link AppOpenAdTask} and shows it.
 */
public final class AppOpenAdOwner {
    public static final String LOG_TAG = "AppOpenAdOwner";
    public static final Companion Companion = new Companion(null);
    private final FullScreenAd ad;
    private int lastLoadError;
    private AppOpenAdTask loadTask;

    /**
     * Writes only in debug builds; the arguments are copied into a fresh array before going to
     * Log2.
     */
    final void log(String message, Object... args) {
        if (!Config.isDebug) {
            return;
        }
        Log2.log(LOG_TAG, message, Arrays.copyOf(args, args.length));
    }

    public AppOpenAdOwner() {
        String id = "YOUR_APP_OPEN_AD_UNIT_ID";
        // In test mode the ad unit id is swapped for a fixed test id before it is set on the ad.
        if (Config.isTestMode) {
            id = "ca-app-pub-3940256099942544/3419835294";
        }
        // The ad is created once per owner and reused for every load and show.
        this.ad = HostApp.getInstance().adProvider.createFullScreenAd(ContextHolder.getContext());
        ad.setAdUnitId(id);
    }

    /**
     * The underlying app open ad.
     */
    public final FullScreenAd getAd() {
        return ad;
    }

    public final void setLoadTask(AppOpenAdTask loadTask) {
        this.loadTask = loadTask;
    }

    public final int getLastLoadError() {
        return this.lastLoadError;
    }

    public final AppOpenAdTask getLoadTask() {
        return this.loadTask;
    }

    public final void dispose() {
        log("dispose");
    }

    public final void resume() {
        log("resume");
    }

    public final void pause() {
        log("pause");
    }

    public final void load() {
        // Only one load task may be held at a time; a held task makes load() throw instead of
        // starting another.
        if (this.loadTask != null) {
            throw new IllegalStateException("loadTask is running when load() called");
        } else {
            AppOpenAdTask task = (new AppOpenAdTask(this.ad));
            task.start();
            this.loadTask = task;
        }
    }

    public final void showAd(Activity activity, final Runnable callback) {
        boolean isLoaded = this.ad.isLoaded();
        log("showAd: loaded=%b", isLoaded);
        if (!isLoaded) {
            return;
        }
        // The bundle sits in a Ref holder so the callback below can replace it with a fresh bundle
        // for the click event.
        final Ref.ObjectRef<Bundle> params = new Ref.ObjectRef<>();
        params.element = new Bundle();
        ((Bundle)params.element).putString("ad_type", "app_open_ad");
        // The impression is logged before showAd is called, once the ad reports loaded.
        HostApp.getInstance().analytics.logEvent("AdImpression", (Bundle)params.element);
        FullScreenAd.ShowCallback adCallback = new FullScreenAd.ShowCallback() {
            @Override
            public void onAdClosed() {
                AppOpenAdOwner.this.log("onAdClosed");
                // A task still held at close time is reported to Diagnostics instead of starting a
                // second load, which load() would reject with an exception.
                if (AppOpenAdOwner.this.getLoadTask() != null) {
                    Diagnostics.INSTANCE.report(new IllegalStateException("loadTask is running after ad dismiss"));
                } else {
                    AppOpenAdOwner.this.load();
                }
                callback.run();
            }

            @Override
            public void onAdOpened() {
                params.element = new Bundle();
                ((Bundle)params.element).putString("ad_type", "app_open_ad");
                HostApp.getInstance().analytics.logEvent("AdClick", (Bundle)params.element);
                AppOpenAdOwner.this.log("onAdOpened");
            }

            @Override
            public void onFailedToShow(int errorCode) {
                AppOpenAdOwner.this.log("onFailedToShow: %d", errorCode);
                // Unlike onAdClosed, a held task here is left alone without a report; otherwise a
                // new load starts.
                if (AppOpenAdOwner.this.getLoadTask() == null) {
                    AppOpenAdOwner.this.load();
                }
                callback.run();
            }
        };
        this.ad.showAd(activity, adCallback);
    }

    /**
     * Empty holder; the marker constructor only forwards to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
