/*
 * Holds the current native splash ad and allows only one NativeSplashAdLoadTask at a time. load
 * creates the task and subscribes a listener, then starts it; the listener clears loadTask and
 * turns the task's error into an AdLoadEvent on onLoadFinish. The task stores a loaded ad here
 * through setAd and forwards clicks and closes, and a close starts a new load. dispose destroys
 * the ad and makes later loads return early.
 */
package yo.app.view.ads;

import android.content.Context;
import android.os.Bundle;

import app.ads.NativeAd2;
import rs.lib.mp.event.Signal;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;

import yo.activity.ConsentController;
import yo.app.AppContext;
import yo.host.HostApp;

public class NativeSplashAdOwner {
    private Context context;
    private NativeAd2 ad;
    public Signal<AdLoadEvent> onLoadFinish;
    public NativeSplashAdLoadTask loadTask;
    private boolean isDisposing;
    private ConsentController gdprController;

    public NativeSplashAdOwner(AppContext app) {
        Context context = app.getContext();
        this.context = context;
        this.gdprController = app.getConsentController();
        this.onLoadFinish = new Signal<>();
    }

    public void dispose() {
        this.isDisposing = true;
        // After dispose, isLoaded reports false because the field is cleared.
        if (this.ad != null) {
            this.ad.destroy();
        }
        this.ad = null;
    }

    public NativeAd2 getAd() {
        return this.ad;
    }

    public Context getContext() {
        return this.context;
    }

    public ConsentController getGdprController() {
        return this.gdprController;
    }

    public boolean isDisposing() {
        return this.isDisposing;
    }

    public boolean isLoaded() {
        return this.ad != null;
    }

    public boolean isLoading() {
        // loadTask is set in load and cleared by the finish listener, so this is true from start
        // until the task finishes.
        return this.loadTask != null;
    }

    public void load() {
        if (this.isDisposing) return;
        // Callers must wait for onLoadFinish before loading again. A second call while a task runs
        // throws.
        if (this.loadTask != null) throw new IllegalStateException("loadTask is not null");
        NativeSplashAdLoadTask task = new NativeSplashAdLoadTask(this);
        final class LoadFinishedListener extends Lambda implements Function1 {
            final NativeSplashAdLoadTask task;

            LoadFinishedListener(NativeSplashAdLoadTask task) {
                super(1);
                this.task = task;
            }

            @Override
            public Object invoke(Object o) {
                invoke((Event) o);
                return Unit.INSTANCE;
            }

            public final void invoke(Event e) {
                loadTask = null;
                RsError error = task.getError();
                AdLoadEvent loadEvent = new AdLoadEvent();
                if (error != null) {
                    // An AdLoadError keeps its network code. Any other error, such as the task's
                    // timeout RsError, becomes CODE_TIMEOUT. With no error, the event keeps its
                    // default errorCode.
                    loadEvent.errorCode = error instanceof AdLoadError ? ((AdLoadError) error).getCode() : AdLoadError.CODE_TIMEOUT;
                }
                NativeSplashAdOwner.this.onLoadFinish.dispatch(loadEvent);
            }
        }
        // The listener is subscribed before start, so it is in place even for a task that finishes
        // during start.
        task.onFinishSignal.subscribe(new LoadFinishedListener(task));
        task.start();
        this.loadTask = task;
    }

    public final void onAdClicked() {
        Bundle eventBundle = new Bundle();
        eventBundle.putString("ad_type", "native");
        HostApp.getInstance().analytics.logEvent("AdClick", eventBundle);
    }

    public final void onAdClosed() {
        load();
    }

    public final void setAd(NativeAd2 ad) {
        this.ad = ad;
    }

    public final void setDisposing(boolean isDisposing) {
        this.isDisposing = isDisposing;
    }
}
