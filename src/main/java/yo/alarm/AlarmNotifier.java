/*
 * Posts and removes the single ongoing notification for a ringing alarm. show makes sure the
 * high-importance channel exists, then posts under one fixed id with Snooze and Dismiss actions;
 * their broadcasts go to AlarmStateManager and carry the target state. cancel removes that id, and
 * after release both calls do nothing.
 */
package yo.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import app.platform.NotificationChannels;
import rs.lib.mp.locale.Localization;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.data.AlarmInstance;
import yo.app.R;

/**
 * The notification of a ringing alarm, with Snooze and Dismiss buttons that tell AlarmStateManager.
 */
public final class AlarmNotifier {
    public static final String CHANNEL_ID = "alarm";
    public static final int NOTIFICATION_ID = 1717;

    private Context context;

    public AlarmNotifier(Context context) {
        // Only the application context is kept, so the notifier holds no activity or receiver
        // context.
        this.context = context.getApplicationContext();
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void show(AlarmInstance instance) {
        if (context == null || instance == null) return;
        // The channel is set up on every show, so it exists before the notification is posted to
        // it.
        NotificationChannels.createNotificationChannel(context, CHANNEL_ID, Localization.get("Alarm"),
                Localization.get("Alarm clock"), NotificationManager.IMPORTANCE_HIGH);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_circle_icon)
                .setContentTitle(instance.label != null ? instance.label : Localization.get("Alarm"))
                .setContentText(instance.formatTime())
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .addAction(0, Localization.get("Snooze"), broadcast(instance, "SNOOZE_NOTIFICATION", AlarmInstance.SNOOZE_STATE))
                .addAction(0, Localization.get("Dismiss"), broadcast(instance, "DISMISS_NOTIFICATION", AlarmInstance.DISMISSED_STATE));
        // Because the id is fixed, a second ringing alarm replaces the first notification instead
        // of adding another.
        manager().notify(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent broadcast(AlarmInstance instance, String action, int state) {
        // The instance URI is the intent's data, so the PendingIntents of different alarms stay
        // apart; FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        return PendingIntent.getBroadcast(context, state, AlarmStateManager.createIntent(context, action, instance, state),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void cancel() {
        if (context == null) return;
        manager().cancel(NOTIFICATION_ID);
    }

    /** The notifier is done; it shows nothing more. */
    public void release() {
        context = null;
    }
}
