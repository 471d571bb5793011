/*
 * Schedules a one-shot RTC_WAKEUP alarm at a wall-clock time in milliseconds, using the most exact
 * AlarmManager call the running platform allows.
 */
package app.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class AlarmScheduler {
    public static void scheduleExact(Context context, long time, PendingIntent sender) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int sdk = Build.VERSION.SDK_INT;
        // From M on, setExactAndAllowWhileIdle also fires during Doze; otherwise the
        // SoundPoolFactory check picks setExact, or the inexact set when that check fails.
        if (sdk >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, sender);
        } else if (SoundPoolFactory.isExactAlarmSupported()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, sender);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, sender);
        }
    }
}
