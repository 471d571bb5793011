/*
 * Runs once per process at start. It fills the static holders that later code reads (context,
 * debug and store flags, app store, edition, locale access), registers the activity tracker, then
 * creates the host, starts its model load and starts its services. Configuration changes are
 * passed on to the locale manager. WorkManager gets a default configuration.
 */
package yo.host;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import rs.lib.mp.Config;
import rs.lib.mp.ContextHolder;
import yo.host.model.AppStore;
import yo.host.model.HostModel;
import yo.host.model.LocaleAsyncAccess;
import yo.host.model.PlatformInfo;

/**
 * The application: fills the process-wide holders and creates the host before any activity.
 * WorkManager is initialized on demand with the configuration this class provides.
 */
public class HostApplication extends Application implements androidx.work.Configuration.Provider {
    private HostApp host;
    private LocaleManager localeManager;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.setContext(this);
        // Derived from the manifest's debuggable flag. Example: a debuggable build sets debug mode
        // and isDebugBuild to true and isStoreBuild to false.
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Config.setDebugMode(debug);
        HostModel.isDebugBuild = debug;
        HostModel.isStoreBuild = !debug;
        PlatformInfo.setAppStore(AppStore.PLAY_STORE);
        // The free edition: ads until a subscription removes them.
        HostModel.edition = HostModel.AppEdition.FREE;
        // before any text is looked up
        localeManager = new LocaleManager();
        rs.lib.mp.locale.LocaleManager.setAsyncAccess(new LocaleAsyncAccess(localeManager));
        ActivityLifecycleTracker lifecycleTracker = new ActivityLifecycleTracker();
        // Registered here, before any activity is created, so the tracker receives every
        // activity's callbacks.
        registerActivityLifecycleCallbacks(lifecycleTracker);
        host = new HostApp(this, lifecycleTracker);
        // The load starts before the services, and both run within onCreate.
        host.startLoad();
        host.startServices();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards every configuration change to the locale manager made in onCreate.
        localeManager.onConfigurationChanged(newConfig);
    }

    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // Default settings with no custom worker factory, so WorkManager builds workers such as
        // DownloadRandomLandscapeWorker through their (Context, WorkerParameters) constructor.
        return new androidx.work.Configuration.Builder().build();
    }
}
