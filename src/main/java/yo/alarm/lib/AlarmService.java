/*
 * A service with no binding whose only job is a static flag: running is true from onCreate to
 * onDestroy, and volatile makes it readable from other threads. AlarmStateManager starts it when
 * an alarm fires and stops it on any other state.
 */
package yo.alarm.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while an alarm rings; the alarm screens ask whether it runs.
 */
public final class AlarmService extends Service {
    private static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
