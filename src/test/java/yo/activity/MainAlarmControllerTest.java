package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static weather.cache.WeatherCacheTest.waitUntil;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import yo.alarm.lib.data.AlarmInstance;
import yo.app.R;

@RunWith(RobolectricTestRunner.class)
public class MainAlarmControllerTest {

    @Test
    public void anAlarmRingsOverTheMainScreenAndLeavingItSnoozes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlarmInstance alarm = new AlarmInstance();
        alarm.hour = 7;
        alarm.minutes = 30;
        alarm.label = "Wake up";
        alarm.alarmState = AlarmInstance.FIRED_STATE;
        AlarmInstance.add(context.getContentResolver(), alarm);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("_id", alarm.id)).setup();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // once the host's model is loaded, the alarm's notification shows and the screen stays on
        waitUntil(() -> Shadows.shadowOf(nm).size() == 1);
        assertEquals("Wake up", Shadows.shadowOf(Shadows.shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
        assertTrue(controller.get().isWakeLockHeld());

        // leaving the screen while it rings snoozes the alarm
        controller.pause();
        waitUntil(() -> AlarmInstance.fromId(context.getContentResolver(), alarm.id).alarmState == AlarmInstance.SNOOZE_STATE);
        assertEquals(0, Shadows.shadowOf(nm).size());
        assertFalse(controller.get().isWakeLockHeld());
        HostFragment fragment = (HostFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertFalse(fragment.getAlarmController().isAlarmServiceRunning());
    }
}
