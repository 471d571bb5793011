/*
 * Drives the alarm clock end to end under Robolectric. The setup adds an alarm an hour ahead
 * through the main screen's menu and the alarm list. Each test then fires it through the shadowed
 * AlarmManager and checks how the main screen, its GL prompt, the ringing notification, the wake
 * lock and the stored alarm state respond to snooze, dismiss and leaving the screen. The fields
 * main, renderer and prompt are replaced together whenever a destroyed main screen is rebuilt.
 * ring() and answerWhileTheScreenComesUp() each consume the next started activity, so one firing
 * is taken only once. Polling loops draw a frame each round so the GL scene advances before its
 * state is read.
 */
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
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.gfx.TouchEvent;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;

import rs.lib.mp.gl.StageRenderer;

import yo.alarm.AlarmNotifier;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.data.AlarmInstance;
import yo.app.R;
import yo.app.scene.AlarmPromptController;
import yo.app.scene.alarm.AlarmScene;
import yo.host.HostApp;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.alarm.AlarmListActivityTest;

@RunWith(RobolectricTestRunner.class)
public class MainAlarmControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow exposes the scheduled alarms, so tests fire them at once instead of waiting for
     * their trigger time.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private ActivityController<MainActivity> main;
    private StageRenderer renderer;
    private AlarmScene prompt;
    /**
     * Row id of the alarm created in setup; every state check reads that row again from the
     * content resolver.
     */
    private long id;
    /**
     * Alarm time as zero-padded HH:MM, e.g. 7:05 gives "07:05"; the notification text and the
     * prompt text must contain exactly this.
     */
    private String time;

    /** The main screen's menu opens the alarm clock, where an alarm is added for an hour on. */
    @Before
    public void addAnAlarm() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The GL surface has to be started before the scene can be read and before the polling
        // loops can draw frames.
        renderer = MainActivityTest.startGl(main.get());
        // Current scene of the landscape, held as an AlarmScene; its isPromptActive tells whether
        // the alarm prompt is up.
        prompt = fragment().getAppContext().getLandscapeContext().sceneHolder.getScene();
        // The menu is only used once the host model has loaded.
        MainActivityTest.idleUntilModelLoaded(HostApp.getInstance());
        MainMenuTest.clickRow(main.get(), "Alarm Clock");
        // The menu row starts the alarm list; its intent is taken from the shadow to build that
        // activity here.
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused and stopped, not destroyed, so a later ring() hands it the new intent
        // instead of building a new screen.
        main.pause().stop();
        AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class, opened).setup().get();
        Calendar at = Calendar.getInstance();
        // Calendar.add rolls past midnight: 23:30 becomes 00:30 the next day, and hour and minute
        // read back as 0 and 30.
        at.add(Calendar.HOUR_OF_DAY, 1);
        AlarmListActivityTest.addAlarm(list, "Wake up", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        // Index 0 is taken as the alarm just added, so the store must hold no other alarm instance
        // at this point.
        id = AlarmInstance.getAll(app.getContentResolver()).get(0).id;
        time = String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    @Test
    public void theAlarmSetRingsOverTheMainScreenSnoozesAndIsDismissed() throws Exception {
        // the system fires it: the main screen comes up and rings it with its label and time
        ring();
        // Firing starts AlarmService; the notification it posts carries the label as title and the
        // time as text.
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Notification ringing = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Wake up", shadowOf(ringing).getContentTitle().toString());
        assertEquals(time, shadowOf(ringing).getContentText().toString());
        assertEquals("Alarm", nm.getNotificationChannel(AlarmNotifier.CHANNEL_ID).getName().toString());
        assertTrue(main.get().isWakeLockHeld());

        // leaving the screen while it rings snoozes it: the system fires it again after the snooze
        long snoozed = System.currentTimeMillis();
        // Stopping the ringing main screen is what snoozes the alarm.
        main.pause().stop();
        // The state does not change the moment stop returns, so frames are drawn until the stored
        // row reads SNOOZE_STATE.
        waitUntil(() -> {
            renderer.onDrawFrame(MainActivityTest.GL);
            return AlarmInstance.fromId(app.getContentResolver(), id).alarmState == AlarmInstance.SNOOZE_STATE;
        });
        assertEquals(0, shadowOf(nm).size());
        assertFalse(main.get().isWakeLockHeld());
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Greater-or-equal, not equality, because the trigger time is computed some time after
        // snoozed was read.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= snoozed + AlarmStateManager.SNOOZE_MILLIS);
        // Main is stopped but alive, so ring() delivers the snooze's firing through newIntent and
        // restart.
        ring();
        assertEquals("Wake up", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());

        // the notification's Dismiss ends it
        shadowOf(nm).getAllNotifications().get(0).actions[1].actionIntent.send();
        // Idling runs the PendingIntent's delivery, so the asserts below see the dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmInstance.DISMISSED_STATE, AlarmInstance.fromId(app.getContentResolver(), id).alarmState);
        assertEquals(0, shadowOf(nm).size());
        // No scheduled alarm remains, so nothing fires again.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void thePromptOnTheMainScreenShowsTheAlarmAndSnoozesOrDismissesIt() throws Exception {
        // A 100 ms screen-off timeout bounds how long the wake lock is kept after Dismiss; the end
        // of the test waits out that time.
        Settings.System.putLong(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 100);
        ring();
        // The prompt is a GL view inside the app's screen, not an Android dialog, so it is reached
        // through the GL controller and tapped with touch events.
        AlarmPromptController shown = fragment().getApp().getGlController().screen.getAlarmPromptController();
        assertTrue(shown.getView().isVisible());
        assertEquals("Wake up " + time, shown.getText().getText());

        // Snooze: the screen closes and the alarm rings again 10 minutes on, on a new main screen
        long snoozed = System.currentTimeMillis();
        // Snooze both finishes the activity and stores the snooze.
        tap(shown.getSnoozeButton());
        assertFalse(shown.getView().isVisible());
        assertTrue(main.get().isFinishing());
        assertEquals(AlarmInstance.SNOOZE_STATE, AlarmInstance.fromId(app.getContentResolver(), id).alarmState);
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= snoozed + AlarmStateManager.SNOOZE_MILLIS);
        // Destroyed, so the next ring() builds a new main screen and re-reads renderer and prompt.
        main.pause().stop().destroy();
        ring();
        // Read again because the prompt controller belongs to the new screen's app.
        shown = fragment().getApp().getGlController().screen.getAlarmPromptController();
        assertEquals("Wake up " + time, shown.getText().getText());

        // Dismiss ends it; the screen stays on for its screen-off time
        tap(shown.getDismissButton());
        assertEquals(AlarmInstance.DISMISSED_STATE, AlarmInstance.fromId(app.getContentResolver(), id).alarmState);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(nm).size());
        // The wake lock outlives the dismissal until the screen-off timeout.
        assertTrue(main.get().isWakeLockHeld());
        // The wall-clock sleep and the looper advance both cover the 100 ms timeout set at the
        // start, after which the lock is released.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(main.get().isWakeLockHeld());
    }

    @Test
    public void leavingTheScreenWhileItRingsClosesThePrompt() throws Exception {
        ring();
        main.pause().stop();
        waitUntil(() -> {
            // Each poll draws a frame so the scene can take in the stop before isPromptActive is
            // read.
            renderer.onDrawFrame(MainActivityTest.GL);
            return !prompt.isPromptActive();
        });
    }

    @Test
    public void anAnswerFromTheNotificationEndsTheRingingOnTheMainScreen() throws Exception {
        ring();
        Notification ringing = shadowOf(nm).getAllNotifications().get(0);
        // Action 0 is Snooze; after idling, a frame is drawn so the scene drops its prompt.
        ringing.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        renderer.onDrawFrame(MainActivityTest.GL);
        assertFalse(prompt.isPromptActive());
        // leaving the screen snoozes it no second time
        long next = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // No SNOOZE_PAUSE broadcast goes out on stop, because the alarm was already answered.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> "SNOOZE_PAUSE".equals(i.getAction())));
        assertEquals(next, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // the notification's Dismiss, reaching it while it is snoozed, leaves nothing to ring
        ringing.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmInstance.DISMISSED_STATE, AlarmInstance.fromId(app.getContentResolver(), id).alarmState);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void anAlarmAnsweredFromItsNotificationWhileANewMainScreenComesUpDoesNotRingThere() throws Exception {
        // With no main screen left, the firing must start a new one, which the helper builds.
        main.destroy();
        // Snooze: it rings again 10 minutes on, on that screen
        long snoozed = System.currentTimeMillis();
        answerWhileTheScreenComesUp(0);
        assertEquals(AlarmInstance.SNOOZE_STATE, AlarmInstance.fromId(app.getContentResolver(), id).alarmState);
        // Exactly one alarm is scheduled after the snooze.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= snoozed + AlarmStateManager.SNOOZE_MILLIS);
        // Main is now the live screen the helper built, so ring() hands the snooze's firing to it.
        ring();

        // leaving it snoozes it; Dismiss while the next screen comes up ends it
        main.pause().stop().destroy();
        answerWhileTheScreenComesUp(1);
        assertEquals(AlarmInstance.DISMISSED_STATE, AlarmInstance.fromId(app.getContentResolver(), id).alarmState);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * The system fires the alarm with no main screen left, and the notification's action (0 Snooze,
     * 1 Dismiss) is pressed before the new screen's landscape shows; once it shows, nothing rings.
     */
    private void answerWhileTheScreenComesUp(int action) throws Exception {
        // Pending main-looper work runs first, so the alarm peeked next includes any snooze
        // already scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // setup() brings the new screen to resumed before any GL surface exists, so the landscape
        // cannot show yet.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(main.get().isWakeLockHeld());
        // The answer is sent before startGl, while the landscape cannot yet show.
        shadowOf(nm).getAllNotifications().get(0).actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        renderer = MainActivityTest.startGl(main.get());
        prompt = fragment().getAppContext().getLandscapeContext().sceneHolder.getScene();
        // Waits for the wait screen to turn transparent, the point where the landscape shows and a
        // prompt could come up.
        waitUntil(() -> {
            renderer.onDrawFrame(MainActivityTest.GL);
            return fragment().getApp().getGlController().screen.getWaitScreen().isTransparent();
        });
        // One more frame after the landscape shows, so a prompt raised on that frame would be
        // caught below.
        renderer.onDrawFrame(MainActivityTest.GL);
        assertFalse(prompt.isPromptActive());
        assertEquals(0, shadowOf(nm).size());
        assertFalse(main.get().isWakeLockHeld());
    }

    /** A finger down and up on the middle of the GL object, and the main looper idle. */
    private void tap(DisplayObject target) {
        // The point 10,10 in the target's own coordinates is mapped to stage coordinates, where
        // both events are dispatched.
        Point p = target.localToGlobal(new Point(10f, 10f));
        // Down and up share one timestamp, so the stage sees a tap of zero duration.
        long now = SystemClock.uptimeMillis();
        renderer.getStage().handleTouchEvent(new TouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0), now), now);
        renderer.getStage().handleTouchEvent(new TouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0), now), now);
        // Lets main-thread work posted by the button run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainFragment fragment() {
        // Read on every call because main may have been rebuilt since the last one.
        return (MainFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The system fires the next alarm; its intent reaches the main screen, or starts a new one where
     * the last was destroyed, and the screen rings it (its prompt over the landscape, once the
     * landscape shows).
     */
    private void ring() throws Exception {
        // fireAlarm delivers the scheduled PendingIntent; idling lets it start the main activity.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // A destroyed screen cannot take a new intent, so a new controller is built and renderer
        // and prompt replaced to match; otherwise the stopped screen is given the intent and
        // brought back to the foreground.
        if (main.get().isDestroyed()) {
            main = Robolectric.buildActivity(MainActivity.class, open).setup();
            renderer = MainActivityTest.startGl(main.get());
            prompt = fragment().getAppContext().getLandscapeContext().sceneHolder.getScene();
        } else {
            main.newIntent(open).restart().resume();
        }
        // Ringing counts only when all three hold: the prompt is up, the wake lock is held and the
        // landscape shows.
        waitUntil(() -> {
            renderer.onDrawFrame(MainActivityTest.GL);
            return prompt.isPromptActive() && main.get().isWakeLockHeld() && fragment().getApp().getGlController().screen.getWaitScreen().isTransparent();
        });
    }
}
