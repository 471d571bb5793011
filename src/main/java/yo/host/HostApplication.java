package yo.host;

import android.app.Application;

/**
 * The application: fills the process-wide holders and creates the host before any activity.
 */
public class HostApplication extends Application {
    private HostApp host;

    @Override
    public void onCreate() {
        super.onCreate();
        host = new HostApp(this);
    }
}
