package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weather.cache.WeatherCacheTest.waitUntil;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import rs.lib.mp.gl.StageRenderer;

import yo.alarm.AlarmNotifier;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.data.AlarmInstance;
import yo.app.R;
import yo.app.scene.alarm.AlarmScene;
import yo.host.HostApp;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.alarm.AlarmListActivityTest;

@RunWith(RobolectricTestRunner.class)
public class MainAlarmControllerTest {

    @Test
    public void theAlarmSetRingsOverTheMainScreenSnoozesAndIsDismissed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StageRenderer renderer = MainActivityTest.startGl(main.get());
        AlarmScene prompt = ((HostFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .getAppContext().getLandscapeContext().sceneHolder.getScene();
        // the menu's alarm clock opens over the main screen
        MainActivityTest.idleUntilModelLoaded(HostApp.getInstance());
        MainMenuTest.clickRow(main.get(), "Alarm Clock");
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class, opened).setup().get();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 1);
        AlarmListActivityTest.addAlarm(list, "Wake up", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        long id = AlarmInstance.getAll(app.getContentResolver()).get(0).id;
        String time = String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));

        // the system fires it: the main screen comes up and rings it with its label and time
        ring(main, alarms, renderer, prompt);
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Notification ringing = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Wake up", shadowOf(ringing).getContentTitle().toString());
        assertEquals(time, shadowOf(ringing).getContentText().toString());
        assertEquals("Alarm", nm.getNotificationChannel(AlarmNotifier.CHANNEL_ID).getName().toString());
        assertTrue(main.get().isWakeLockHeld());

        // leaving the screen while it rings snoozes it: the system fires it again after the snooze
        long snoozed = System.currentTimeMillis();
        main.pause().stop();
        waitUntil(() -> {
            renderer.onDrawFrame(MainActivityTest.GL);
            return AlarmInstance.fromId(app.getContentResolver(), id).alarmState == AlarmInstance.SNOOZE_STATE;
        });
        assertEquals(0, shadowOf(nm).size());
        assertFalse(main.get().isWakeLockHeld());
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= snoozed + AlarmStateManager.SNOOZE_MILLIS);
        ring(main, alarms, renderer, prompt);
        assertEquals("Wake up", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());

        // the notification's Dismiss ends it
        shadowOf(nm).getAllNotifications().get(0).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmInstance.DISMISSED_STATE, AlarmInstance.fromId(app.getContentResolver(), id).alarmState);
        assertEquals(0, shadowOf(nm).size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** The system fires the next alarm; the main screen it opens rings it (its prompt over the landscape). */
    private static void ring(ActivityController<MainActivity> main, ShadowAlarmManager alarms, StageRenderer renderer, AlarmScene prompt) throws Exception {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        main.newIntent(open).restart().resume();
        waitUntil(() -> {
            renderer.onDrawFrame(MainActivityTest.GL);
            return prompt.isPromptActive() && main.get().isWakeLockHeld();
        });
    }
}
