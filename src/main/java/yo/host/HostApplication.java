package yo.host;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import rs.lib.mp.Config;
import rs.lib.mp.ContextHolder;

/**
 * The application: fills the process-wide holders and creates the host before any activity.
 */
public class HostApplication extends Application {
    private HostApp host;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.setContext(this);
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Config.setDebugMode(debug);
        ActivityLifecycleTracker lifecycleTracker = new ActivityLifecycleTracker();
        registerActivityLifecycleCallbacks(lifecycleTracker);
        host = new HostApp(this, lifecycleTracker);
        host.startServices();
    }
}
