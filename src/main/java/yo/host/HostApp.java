package yo.host;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdViewFactory;
import yo.host.ads.AdFactory;

/**
 * The process-wide host: created once by {@link HostApplication}, it loads the host model
 * and runs the work that waits for it.
 */
public class HostApp {
    private static HostApp instance;

    private final Context context;
    private final ActivityLifecycleTracker lifecycleTracker;
    private boolean modelLoaded;

    /**
     * The ad factory, made at start (it starts the ad SDK). Callers reach it under each of these
     * names.
     */
    public final AdViewFactory adFactory;
    public final AdViewFactory adManager;
    public final AdViewFactory adProvider;
    public final AdViewFactory adViewFactory;
    public final AdViewFactory advertising;
    private final List<Runnable> loadRequests = new ArrayList<>();

    public static HostApp get() {
        return instance;
    }

    public static HostApp geti() {
        return instance;
    }

    public static HostApp getInstance() {
        return instance;
    }

    /**
     * One per Application; a later Application in the same process (only under tests) replaces
     * the instance.
     */
    HostApp(Context context, ActivityLifecycleTracker lifecycleTracker) {
        instance = this;
        this.context = context;
        this.lifecycleTracker = lifecycleTracker;
        adFactory = new AdFactory().createAdLoader();
        adManager = adFactory;
        adProvider = adFactory;
        adViewFactory = adFactory;
        advertising = adFactory;
    }

    /**
     * Foreground/visible/background state of the app's activities.
     */
    public ActivityLifecycleTracker getLifecycleTracker() {
        return lifecycleTracker;
    }

    public Context getContext() {
        return context;
    }

    public Context getAppContext() {
        return context;
    }

    public boolean isModelLoaded() {
        return modelLoaded;
    }
}
