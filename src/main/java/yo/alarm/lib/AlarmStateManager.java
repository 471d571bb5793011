package yo.alarm.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.mp.Log2;
import yo.alarm.lib.data.AlarmInstance;

/**
 * Moves an alarm instance to a new state (snoozed, dismissed) when told by a broadcast, and stops
 * the ringing.
 */
public final class AlarmStateManager extends BroadcastReceiver {
    public static final String ALARM_STATE_EXTRA = "intent.extra.alarm.state";

    /** A broadcast to this receiver: the action names who asked (e.g. "SNOOZE_MAIN_DIALOG"). */
    public static Intent createIntent(Context context, String action, AlarmInstance instance, int state) {
        return new Intent(context, AlarmStateManager.class)
                .setAction(action)
                .setData(AlarmInstance.getUri(instance.id))
                .putExtra(ALARM_STATE_EXTRA, state);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(ALARM_STATE_EXTRA, -1);
        if (intent.getData() == null || state == -1) return;
        long id = Long.parseLong(intent.getData().getLastPathSegment());
        Log2.debug("AlarmStateManager", intent.getAction() + ": instance " + id + " -> state " + state);
        AlarmInstance.updateState(context.getContentResolver(), id, state);
        context.stopService(new Intent(context, AlarmService.class));
    }
}
