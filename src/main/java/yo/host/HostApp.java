/*
 * Holds the process-wide host state and gates work on the single load of the host model. startLoad
 * starts a HostLoadTask, and callers that need the model queue runnables through requestLoad or
 * runAfterWork. When the task reports through onModelLoaded on its worker thread, afterModelLoaded
 * runs on the main thread. It marks the model loaded, ties the licence to the ads flag, drains
 * both queues in order, and starts weather work and the random landscape host. Remote config,
 * subscriptions, billing model, licence and sale info are created on first get and then shared.
 */
package yo.host;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.ads.AdViewFactory;
import rs.lib.mp.Log2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import yo.host.config.general.GeneralOptions;
import yo.host.model.options.NotificationOptions;
import yo.host.work.WeatherDownloadManager;
import rs.lib.mp.thread.ThreadController;
import yo.host.ads.AdFactory;
import rs.lib.mp.Analytics;
import rs.lib.mp.net.NetworkAccess;
import yo.activity.FragmentHost;
import yo.host.billing.BillingController;
import yo.host.billing.BillingModel;
import yo.host.billing.LicenseManager;
import yo.host.billing.SaleInfo;
import yo.host.billing.SubscriptionManager;
import yo.host.remoteconfig.RemoteConfig;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.remoteconfig.RemoteConfigLoadTask;
import yo.host.model.HostLoadTask;
import rs.lib.mp.map.LocalMapController;
import rs.lib.mp.map.MapFactory;
import yo.host.model.HostModel;
import yo.host.model.options.PreferenceStore;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

/**
 * The process-wide host: created once by {@link HostApplication}, it loads the host model
 * and runs the work that waits for it.
 */
public class HostApp {
    /**
     * Set by the constructor. get, geti and getInstance all return it, and it is null until the
     * Application has made a host.
     */
    private static HostApp instance;

    private final Context context;
    private final ActivityLifecycleTracker lifecycleTracker;
    /**
     * Written only by afterModelLoaded on the main thread, and never reset. Once it is true,
     * requestLoad and runAfterWork post straight to the main thread.
     */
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

    /**
     * Analytics of ad impressions and clicks, and other events with a Bundle of parameters.
     */
    public final FirebaseAnalytics analytics;
    /**
     * Runnables from requestLoad that wait for the model. They are drained before
     * afterWorkRunnables.
     */
    private final List<Runnable> loadRequests = new ArrayList<>();
    /**
     * Runnables from runAfterWork. Unlike requestLoad, adding one never starts the load.
     */
    private final List<Runnable> afterWorkRunnables = new ArrayList<>();

    /**
     * The one load of the host model, and its result.
     */
    private HostLoadTask loadTask;
    /**
     * Set on the load's worker thread by onModelLoaded, before modelLoaded turns true on the main
     * thread.
     */
    private HostModel model;

    /** The store platform's services (in-app update). */
    public final HostPlatform platform = new HostPlatform();
    /** Owns the billing service. */
    public final BillingController billingController = new BillingController();
    /**
     * The getters below create these on first call and keep them for the life of the host.
     */
    private RemoteConfigController remoteConfig;
    private SubscriptionManager subscriptionManager;
    private BillingModel billingModel;
    private LicenseManager licenseManager;
    private SaleInfo saleInfo;
    /**
     * FragmentHost's single method is implemented by isModelLoaded, so it answers true only after
     * afterModelLoaded has run.
     */
    private final FragmentHost fragmentHost = this::isModelLoaded;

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
        // Set before anything else in the body, so the ad and analytics calls below already find
        // this host through get(). Field initializers such as landscapeHost2 run before this line.
        instance = this;
        this.context = context;
        this.lifecycleTracker = lifecycleTracker;
        adFactory = new AdFactory().createAdLoader();
        adManager = adFactory;
        adProvider = adFactory;
        adViewFactory = adFactory;
        advertising = adFactory;
        analytics = FirebaseAnalyticsProvider.INSTANCE.invoke();
    }

    /**
     * Starts the one load of the host model, unless it runs or ran already.
     */
    public void startLoad() {
        // A later call, whether the load is running or finished, returns here. The launch count
        // therefore rises once per host.
        if (loadTask != null) {
            return;
        }
        PreferenceStore.incrementLaunchCount();
        loadTask = new HostLoadTask();
        loadTask.start();
    }

    /**
     * Runs the runnable on the main thread once the model is loaded; starts the load if needed.
     */
    public void requestLoad(Runnable runnable) {
        // Posted rather than run inline, so the runnable always runs on the main thread and after
        // the caller returns.
        if (modelLoaded) {
            ThreadController.main().post(runnable);
            return;
        }
        // Queued for afterModelLoaded. startLoad does nothing if the load is already under way.
        loadRequests.add(runnable);
        startLoad();
    }

    /**
     * Runs the runnable on the main thread after the load requests, once the model is loaded.
     */
    public void runAfterWork(Runnable runnable) {
        if (modelLoaded) {
            ThreadController.main().post(runnable);
            return;
        }
        // It waits for a load that someone else must start.
        afterWorkRunnables.add(runnable);
    }

    /**
     * Called by the load on its worker thread when the model is filled.
     */
    public void onModelLoaded(HostModel loadedModel) {
        // A report that arrives with no load started is also dropped here.
        if (loadTask == null || loadedModel != loadTask.getModel()) {
            // the load of an earlier host of this process (under tests, one per Application)
            return;
        }
        model = loadedModel;
        // Only the model is stored on the worker thread. Everything that uses it, including the
        // queued runnables, runs on the main thread.
        ThreadController.main().post(this::afterModelLoaded);
    }

    /**
     * The order of steps matters. Servers, native infos and the ads flag are ready before any
     * queued runnable runs, and weather work and the landscape host start only after both queues
     * have drained.
     */
    private void afterModelLoaded() {
        if (this != instance) {
            // posted by the load of an earlier host of this process that finished late
            return;
        }
        // Set before the queues run, so a runnable that calls requestLoad or runAfterWork is
        // posted instead of being added to a list being drained.
        modelLoaded = true;
        Log2.debug("HostApp: model loaded");
        model.initYoServers();
        // the organizer lists the bundled landscapes by their infos
        LandscapeLoadTaskFactory.registerNativeInfos();
        // A paid licence removes the ads.
        getLicenseManager().onChange.add((EventListener<Object>) e -> model.getServerState().setAdsRemoved(getLicenseManager().isUnlimited()));
        // Applied once now for the current licence, since the listener above covers only later
        // changes. Example: an unlimited licence sets adsRemoved to true at once.
        model.getServerState().setAdsRemoved(getLicenseManager().isUnlimited());
        // A static switch on HostModel. When it is off, unused locations are kept.
        if (HostModel.autoPurgeEnabled) {
            model.purgeUnusedLocations();
        }
        // Each list is copied and cleared before its runnables run, so both lists are empty once
        // afterModelLoaded ends.
        List<Runnable> requests = new ArrayList<>(loadRequests);
        loadRequests.clear();
        for (Runnable r : requests) {
            r.run();
        }
        List<Runnable> afterWork = new ArrayList<>(afterWorkRunnables);
        afterWorkRunnables.clear();
        for (Runnable r : afterWork) {
            r.run();
        }
        // Started only now, after every queued runnable has run.
        new WeatherResponseHandler().register();
        weatherDownloadManager.start();
        landscapeHost2.start();
    }

    /** The daily random landscape and its saved state; started once the model is loaded. */
    public final LandscapeHost2 landscapeHost2 = new LandscapeHost2();

    public LandscapeHost2 getLandscapeHost2() {
        return landscapeHost2;
    }

    /** Resolves symbolic landscape ids. */
    public Landscapes getLandscapes() {
        // A new Landscapes on each call, built on this host. Nothing is cached.
        return new Landscapes(this);
    }

    /** Which landscape is shown for a location. */
    public yo.host.LandscapeHost getLandscapeHost() {
        // Built on each call from the location model the holder has at that moment.
        return new yo.host.LandscapeHost(getLocationsHolder().get());
    }

    /** The holder of the process-wide location model. */
    public shared.lib.app.model.location.LocationModelHolder getLocationsHolder() {
        return shared.lib.app.model.location.LocationModelHolder.INSTANCE;
    }

    /** Keeps the background weather downloads scheduled; started once the model is loaded. */
    public final WeatherDownloadManager weatherDownloadManager = new WeatherDownloadManager();

    /** Makes the maps of the app's screens (the map SDK's stand-in here). */
    public final MapFactory mapFactory = LocalMapController::new;

    /** Fires when the temperature (ongoing) notification is switched on or off. */
    public final EventDispatcher<Event> onOngoingNotificationSwitch = new EventDispatcher<>();
    /** Fires when the app's live wallpaper is set or removed. */
    public final EventDispatcher<Event> onWallpaperInstalledSwitch = new EventDispatcher<>();

    /** Whether the ongoing notification with the temperature is on. */
    public boolean isOngoingNotificationOn() {
        // Read from the options on each call, so a change shows at once.
        return NotificationOptions.isTemperatureEnabled();
    }

    /** Whether the app's live wallpaper is the device's wallpaper. */
    public boolean isWallpaperInstalled() {
        // Matches services that offer the wallpaper interface and sit in this app's own package.
        android.content.Intent service = new android.content.Intent(android.service.wallpaper.WallpaperService.SERVICE_INTERFACE)
                .setPackage(context.getPackageName());
        if (context.getPackageManager().queryIntentServices(service, 0).isEmpty()) {
            // the app declares no wallpaper service, so none of it can be set
            return false;
        }
        // getWallpaperInfo returns null while a static image is the wallpaper, which gives false
        // below.
        android.app.WallpaperInfo info = android.app.WallpaperManager.getInstance(context).getWallpaperInfo();
        // Another app's live wallpaper also gives false. Only this package counts.
        return info != null && context.getPackageName().equals(info.getPackageName());
    }

    /** Whether the app shows and loads weather. */
    public boolean isWeatherEnabled() {
        return GeneralOptions.isWeatherEnabled();
    }

    /**
     * The host model; while it loads, the one being loaded.
     */
    public HostModel getModel() {
        // Before startLoad this returns null. During the load it returns the task's model, which
        // may still be filling. After onModelLoaded it returns the loaded one.
        if (model == null && loadTask != null) {
            return loadTask.getModel();
        }
        return model;
    }

    /**
     * Returns exactly what getModel returns.
     */
    public HostModel getHostModel() {
        return getModel();
    }

    /**
     * The remote settings, read by key.
     */
    public RemoteConfigController getSettings() {
        // Returns the same instance as getRemoteConfig.
        return getRemoteConfig();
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

    /**
     * The same context as getContext: the one given to the constructor.
     */
    public Context getAppContext() {
        return context;
    }

    public boolean isModelLoaded() {
        return modelLoaded;
    }

    /**
     * The same as {@link #getRemoteConfig()}, under the name some callers use.
     */
    public RemoteConfigController getRemoteConfigController() {
        return getRemoteConfig();
    }

    public RemoteConfigController getRemoteConfig() {
        // Made on first call and kept. getSettings, getRemoteConfigController and SaleInfo all
        // share this instance.
        if (remoteConfig == null) {
            remoteConfig = new RemoteConfigController(new RemoteConfig());
        }
        return remoteConfig;
    }

    public SubscriptionManager getSubscriptionManager() {
        if (subscriptionManager == null) {
            subscriptionManager = new SubscriptionManager();
        }
        return subscriptionManager;
    }

    /**
     * Creating the billing model first creates the subscription manager if no earlier call has
     * done so.
     */
    public BillingModel getBillingModel() {
        if (billingModel == null) {
            billingModel = new BillingModel(getSubscriptionManager());
        }
        return billingModel;
    }

    public LicenseManager getLicenseManager() {
        if (licenseManager == null) {
            // The licence reads purchases from the subscription manager's purchase store, so both
            // work from one source.
            licenseManager = new LicenseManager(getSubscriptionManager().getPurchaseStore());
        }
        return licenseManager;
    }

    public SaleInfo getSaleInfo() {
        if (saleInfo == null) {
            // Sale info is built on the same remote config instance.
            saleInfo = new SaleInfo(getRemoteConfig());
        }
        return saleInfo;
    }

    /** What the app's activities wait on before showing their fragments. */
    public FragmentHost getFragmentHost() {
        return fragmentHost;
    }

    /**
     * Returns the same object as getFragmentHost.
     */
    public FragmentHost getUiController() {
        return fragmentHost;
    }

    /**
     * Starts the services that run from the app's start: remote config with its hourly fetch,
     * and billing, which restores the saved subscription and asks the store for purchases and
     * prices.
     */
    public void startServices() {
        // App events go to Firebase Analytics.
        Analytics.setBackend((name, params) -> {
            // Each parameter becomes a Bundle string. Null parameters give an empty Bundle, and
            // the event is still logged.
            Bundle bundle = new Bundle();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    bundle.putString(e.getKey(), e.getValue());
                }
            }
            analytics.logEvent(name, bundle);
        });
        // Remote config can lock the internet access of old builds.
        NetworkAccess.setBlockRule(() -> getRemoteConfig().isInternetAccessLocked());
        // the remote config is fetched and started by the host's load (HostLoadTask)
        getSubscriptionManager().startBilling();
    }
}
