/*
 * Shows a ringing alarm on the main screen. handleAlarmIntent2 and handleAlarmInstance load the
 * AlarmInstance, show a notification on the UI thread and post a prompt to the GL thread's
 * AlarmScene. The prompt result (1 snooze, 2 dismiss) or an answer signalled by AlarmStateManager
 * ends the alarm; snooze and dismiss are broadcast as intents built by AlarmStateManager.
 * alarmInstance marks a ringing alarm, and each ending path nulls it so later ones do nothing. A
 * one-shot wake timer releases the alarm wake lock once the screen-off timeout has passed since
 * the host resumed.
 */
package yo.activity;

import android.content.Intent;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import rs.lib.mp.Log2;
import app.util.Strings;

import rs.lib.mp.Config;
import rs.lib.mp.Diagnostics;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.RepeatTimer;

import yo.alarm.AlarmNotifier;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.data.AlarmInstance;
import yo.app.AppContext;
import yo.app.scene.alarm.AlarmScene;
import yo.host.HostApp;

public class MainAlarmController {
    /**
     * Non-null only while an alarm rings here.
     */
    private AlarmInstance alarmInstance;
    private AlarmNotifier alarmNotifier;
    private RepeatTimer wakeTimer;
    private final HostFragment host;

    private final EventListener<Event> alarmPromptListener = new EventListener<Event>() {
        // Ignored when the host is paused, because onPause has already snoozed the alarm.
        private void onPromptResult( int result) {
            if (host.isPaused()) return;
            if (alarmInstance == null) return;
            if (result == 1) {
                snoozeAlarm2("MAIN_DIALOG");
                // Snooze closes the main activity; dismiss keeps it open and starts the wake timer
                // instead.
                getMainActivity().finish();
            } else if (result == 2) {
                dismissAlarm2("MAIN_DIALOG");
            }
        }

        @Override
        public void onEvent(Event event) {
            AlarmScene scene = getAppContext().getLandscapeContext().sceneHolder.getScene();
            // Removed on the first result, so one prompt yields one result.
            scene.resultEvent.removeListener(this);
            int result = scene.result;
            Log2.debugFormat("MainAlarmController", "onAlarmPromptFinish: result=%d", result);
            // The result is handled on the UI thread.
            getMainActivity().runOnUiThread(() -> onPromptResult(result));
        }
    };
    private EventListener<Event> wakeTimerListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Guards against a tick that arrives after stopWakeTimer has nulled the timer.
            if (wakeTimer == null) {
                // timer already stopped
                return;
            }
            Log2.debug("MainAlarmController", "onWakeTimerTick::onEvent");
            // Each tick stops the timer, and it is recreated only if time remains.
            stopWakeTimer();
            if (!getMainActivity().isWakeLockHeld()) {
                return;
            }
            // For example, with a 60000 ms timeout and a resume 45000 ms ago, the timer restarts
            // for 15000 ms. Once 60000 ms have elapsed, the lock is released.
            long elapsedSince = System.currentTimeMillis() - host.getResumeTime();
            if (elapsedSince >= screenOffTimeout) {
                getMainActivity().releaseAlarmWakeLock2();
                return;
            }
            startWakeTimer(screenOffTimeout - elapsedSince);
        }
    };
    /**
     * The constructor replaces this with the system setting, or with one minute.
     */
    private long screenOffTimeout = 10000;
    // An answer from elsewhere (the notification) ends the ringing here too: no prompt, no snooze on pause.
    private final EventListener<Long> answerListener = id -> {
        // Answers for other alarm ids are ignored.
        if (alarmInstance == null || alarmInstance.id != id) return;
        alarmInstance = null;
        if (getMainActivity().isWakeLockHeld()) startWakeTimer(screenOffTimeout);
        // The prompt is closed only when the GL thread is ready, and finishAlarmPrompt skips it
        // while paused.
        if (getAppContext().isGlThreadReady()) getAppContext().getGlThreadController().post(() -> finishAlarmPrompt());
    };

    public MainAlarmController(HostFragment host) {
        this.host = host;
        alarmNotifier = new AlarmNotifier(host.getActivity());
        // The setting is in milliseconds; -1 is returned when it is missing and becomes one minute
        // below.
        screenOffTimeout = Settings.System.getLong(getMainActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        if (this.screenOffTimeout == -1) {
            this.screenOffTimeout = TimeUnit.MINUTES.toMillis(1);
        }
        // Registered on a static signal, so dispose must remove it.
        AlarmStateManager.onAnswer.add(answerListener);
    }

    private void snoozeAlarm2(String reason) {
        Log2.debug("MainAlarmController", "snoozeAlarm()");
        alarmNotifier.cancel();
        // The lock is released before the broadcast, and this path starts no wake timer.
        if (getMainActivity().isWakeLockHeld()) {
            getMainActivity().releaseAlarmWakeLock2();
        }
        // The intent is built from alarmInstance before the field is nulled; the reason gets a
        // SNOOZE_ prefix.
        Intent intent = AlarmStateManager.createIntent(getMainActivity().getApplicationContext(), "SNOOZE_" + reason, alarmInstance, 4);
        alarmInstance = null;
        getMainActivity().sendBroadcast(intent);
    }

    private void startWakeTimer(long screenOffTimeoutMillis) {
        // Logs whole seconds, so 15500 ms shows as 15.
        Log2.debugFormat("MainAlarmController", "startWakeTimer: %d sec", screenOffTimeoutMillis / 1000);
        // Any running timer is stopped first, so at most one is active.
        stopWakeTimer();
        wakeTimer = new RepeatTimer(screenOffTimeoutMillis, 1);
        wakeTimer.onTick.add(wakeTimerListener);
        wakeTimer.start();
    }

    private void stopWakeTimer() {
        if (wakeTimer != null) {
            Log2.debug("MainAlarmController", "stopWakeTimer");
            wakeTimer.stop();
            wakeTimer.onTick.remove(wakeTimerListener);
            wakeTimer = null;
        }
    }

    private void finishAlarmPrompt() {
        // A paused host keeps its prompt; onPause closes it through finishScenePrompt instead.
        if (host.isPaused()) return;
        finishScenePrompt();
    }

    /** Closes the scene's prompt if one shows, whether or not the screen is paused. */
    private void finishScenePrompt() {
        AlarmScene scene = getAppContext().getLandscapeContext().sceneHolder.getScene();
        if (scene.isPromptActive()) {
            scene.finishPrompt();
        }
    }

    private void dismissAlarm2(String reason) {
        Log2.debug("MainAlarmController", "dismissAlarm()");
        alarmNotifier.cancel();
        // Unlike snooze, the wake lock is kept and the wake timer started, so the screen stays on
        // until the timeout.
        Intent intent = AlarmStateManager.createIntent(getMainActivity().getApplicationContext(), "DISMISS_" + reason, alarmInstance, 7);
        alarmInstance = null;
        getMainActivity().sendBroadcast(intent);
        if (getMainActivity().isWakeLockHeld()) {
            startWakeTimer(screenOffTimeout);
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) host.getActivity();
    }

    private AppContext getAppContext() {
        return host.getAppContext();
    }

    private void handleAlarmStart2(long alarmInstanceId) {
        // Looked up by id through the content resolver; an unknown id gives null and nothing is
        // shown.
        alarmInstance = AlarmInstance.fromId(getMainActivity().getContentResolver(), alarmInstanceId);
        Log2.debug("MainAlarmController", "handleAlarmStart(), myAlarmInstance=" + this.alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
        if (alarmInstance == null) {
            return;
        }
        Strings.failIfNull(getAppContext().getGlThreadController(), "GL thread controller is null");
        // The notification is shown even when the GL thread is not ready; only the prompt is
        // skipped and reported.
        getMainActivity().runOnUiThread(() -> showAlarmNotification());
        if (!getAppContext().isGlThreadReady()) {
            Diagnostics.reporter.report(new IllegalStateException("GL thread is not ready yet"));
            return;
        }
        getAppContext().getGlThreadController().post(()-> startAlarmPrompt());
    }

    private void showAlarmNotification() {
        alarmNotifier.show(alarmInstance);
    }

    private void startAlarmPrompt() {
        // A paused host shows no prompt, but the notification stays.
        if (host.isPaused()) return;
        AlarmScene scene = getAppContext().getLandscapeContext().sceneHolder.getScene();
        // The listener is added before show, so no result is missed.
        scene.resultEvent.addListener(alarmPromptListener);
        scene.alarm = alarmInstance;
        scene.show();
    }

    private void onPauseTimeout() {
        finishScenePrompt();
    }

    public void onPause() {
        // Released before the snooze, so snoozeAlarm2 then finds no lock held.
        if (getMainActivity().isWakeLockHeld()) {
            getMainActivity().releaseAlarmWakeLock2();
        }
        if (alarmInstance != null) {
            snoozeAlarm2("PAUSE");
            // without a GL surface there is no prompt to close
            if (getAppContext().isGlThreadReady()) {
                // Closes the prompt through onPauseTimeout, which ignores the paused state.
                getAppContext().getGlThreadController().post(()-> onPauseTimeout());
            }
        }
    }

    public void onStop() {
        // Only the timer stops here; onPause handles the wake lock.
        stopWakeTimer();
    }

    public void dispose() {
        if (Config.logEnabled) {
            Log2.debug("MainAlarmController", "dispose");
        }
        // The notification is cancelled before the notifier is released.
        alarmNotifier.cancel();
        alarmNotifier.release();
        AlarmStateManager.onAnswer.remove(answerListener);
        stopWakeTimer();
    }

    public void handleAlarmIntent2(Intent alarmIntent) {
        // Both entry points throw until the host model is loaded.
        if (!HostApp.get().isModelLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        if (!alarmIntent.hasExtra("_id")) {
            Log2.debug("MainAlarmController", "handleAlarmIntent(), alarm intent has NO alarm instance id");
            return;
        }
        // The extra is known to be present, so -1 is only getLongExtra's fallback.
        long alarmInstanceId = alarmIntent.getLongExtra("_id", -1);
        handleAlarmStart2(alarmInstanceId);
    }

    public void handleAlarmInstance(AlarmInstance alarmInstance) {
        if (!HostApp.get().isModelLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        handleAlarmStart2(alarmInstance.id);
    }

    public boolean isAlarmServiceRunning() {
        return AlarmService.isRunning();
    }
}
