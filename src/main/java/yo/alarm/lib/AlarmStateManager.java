/*
 * Drives an alarm instance's state from broadcasts. Each intent carries the instance URI as data
 * and the target state as an extra. onReceive loads the instance from the provider and stores the
 * new state. For a fired alarm it then starts AlarmService, posts the notification and brings
 * MainActivity up; otherwise it removes the notification, stops the service, and reschedules on
 * snooze or cancels the pending fire on dismiss. Every non-fired answer is then announced on
 * onAnswer.
 */
package yo.alarm.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import app.platform.AlarmScheduler;
import rs.lib.mp.Log2;
import rs.lib.mp.event.EventDispatcher;
import yo.activity.MainActivity;
import yo.alarm.AlarmNotifier;
import yo.alarm.lib.data.AlarmInstance;

/**
 * Moves an alarm instance to a new state when told by a broadcast: the system's alarm fires it
 * (it rings over the main screen), a snooze has it ring again later, a dismiss ends it.
 */
public final class AlarmStateManager extends BroadcastReceiver {
    public static final String ALARM_STATE_EXTRA = "intent.extra.alarm.state";
    /** How long a snoozed alarm waits before it rings again. */
    public static final long SNOOZE_MILLIS = TimeUnit.MINUTES.toMillis(10);
    /** Tells the id of an alarm snoozed or dismissed here, so a main screen that rings it stops. */
    public static final EventDispatcher<Long> onAnswer = new EventDispatcher<>();

    /** A broadcast to this receiver: the action names who asked (e.g. "SNOOZE_MAIN_DIALOG"). */
    public static Intent createIntent(Context context, String action, AlarmInstance instance, int state) {
        // The data URI ends in the instance id, which onReceive reads back with
        // getLastPathSegment.
        return new Intent(context, AlarmStateManager.class)
                .setAction(action)
                .setData(AlarmInstance.getUri(instance.id))
                .putExtra(ALARM_STATE_EXTRA, state);
    }

    /** The system fires the alarm at the time (wall-clock ms) with a broadcast to this receiver. */
    public static void schedule(Context context, AlarmInstance instance, long time) {
        // The PendingIntent for an instance has the same identity every time (request code 0, the
        // same action and URI), so the dismiss branch can find it again with FLAG_NO_CREATE.
        AlarmScheduler.scheduleExact(context, time, fireIntent(context, instance, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static PendingIntent fireIntent(Context context, AlarmInstance instance, int flags) {
        Intent intent = createIntent(context, "FIRE_ALARM", instance, AlarmInstance.FIRED_STATE);
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks a missing state extra; intents like that, and intents without data, are
        // ignored.
        int state = intent.getIntExtra(ALARM_STATE_EXTRA, -1);
        if (intent.getData() == null || state == -1) return;
        long id = Long.parseLong(intent.getData().getLastPathSegment());
        ContentResolver resolver = context.getContentResolver();
        AlarmInstance instance = AlarmInstance.fromId(resolver, id);
        Log2.debug("AlarmStateManager", intent.getAction() + ": " + instance + " -> state " + state);
        // Only a ringing alarm snoozes.
        if (instance == null || (state == AlarmInstance.SNOOZE_STATE && instance.alarmState != AlarmInstance.FIRED_STATE)) return;
        // The provider row is updated first and the loaded copy is kept in step, so the
        // notification and scheduling below see the new state.
        AlarmInstance.updateState(resolver, id, state);
        instance.alarmState = state;
        AlarmNotifier notifier = new AlarmNotifier(context);
        if (state == AlarmInstance.FIRED_STATE) {
            // The service only signals that an alarm is ringing; every non-fired state below stops
            // it.
            context.startService(new Intent(context, AlarmService.class));
            notifier.show(instance);
            // The main screen rings it: MainAlarmController reads the "_id".
            context.startActivity(new Intent(context, MainActivity.class).putExtra("_id", id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // A fired alarm returns here, so onAnswer reports only snooze, dismiss or other
            // non-fired states.
            return;
        }
        notifier.cancel();
        context.stopService(new Intent(context, AlarmService.class));
        if (state == AlarmInstance.SNOOZE_STATE) {
            // The snooze reuses the fire intent, so the alarm comes back in the fired state; a
            // snooze at wall-clock t ms is set for t + 600000, ten minutes later.
            schedule(context, instance, System.currentTimeMillis() + SNOOZE_MILLIS);
        } else if (state == AlarmInstance.DISMISSED_STATE) {
            // a dismissed alarm keeps no pending schedule
            PendingIntent fire = fireIntent(context, instance, PendingIntent.FLAG_NO_CREATE);
            // FLAG_NO_CREATE gives null when no fire intent exists, so an instance that was never
            // scheduled skips the cancel.
            if (fire != null) ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(fire);
        }
        // A main screen that is ringing this id stops when it hears the answer, whether the answer
        // came from the notification or elsewhere.
        onAnswer.dispatch(id);
    }
}
