/*
 * Base fragment of the app's screen. onCreate starts the store update check that remote config
 * selects. The controllers for guides, alarms, activities, moments and sharing are built lazily,
 * and onDestroy disposes the alarm, moment and update controllers. handleIntent routes launcher
 * intents: push notifications go to NotificationIntentHandler, while alarm intents wait for the
 * host load and then either ring at once or wait in pendingAlarm until onGlReady. onResume and
 * onPause keep the paused flag and the resume time, and onActivityResult offers results to
 * ActivityController before the update flow.
 */
package yo.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import rs.lib.mp.Log2;

import yo.activity.guide.ControllerHost;
import yo.activity.guide.GuideController;
import yo.alarm.lib.data.AlarmInstance;
import yo.app.ActivityController;
import yo.app.AppContext;
import yo.app.MomentController;

import yo.host.HostApp;
import yo.host.billing.PurchaseLauncher;
import yo.host.remoteconfig.RemoteConfigController;

/**
 * The fragment that hosts the app's screen; {@link MainFragment} is the one the app shows.
 */
public abstract class HostFragment extends Fragment implements ControllerHost {
    /** Request code of the store's update flow. */
    static final int RC_APP_UPDATE = 18;

    private AppUpdateController appUpdateController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller exists before startAppUpdate runs, and it is created only here, so
        // getAppUpdateController returns null before onCreate and after onDestroy.
        appUpdateController = new AppUpdateController(this);
        startAppUpdate();
    }

    /**
     * Offers the store's update when remote config asks for one: a mandatory update runs the
     * immediate flow and, if it can't, shows the forced-update dialog; a required one runs the
     * flexible flow. Otherwise only a finished or running update is picked up.
     */
    private void startAppUpdate() {
        RemoteConfigController remoteConfig = HostApp.get().getRemoteConfig();
        if (remoteConfig.isMandatoryUpdate()) {
            // The first argument is 1 here and 0 below, matching the immediate and flexible flows
            // the method comment names; the lambda runs only when the session cannot start.
            appUpdateController.startUpdateSession(1, error -> AppUpdateController.showUpdateDialog(this));
        } else if (remoteConfig.isUpdateRequired()) {
            appUpdateController.startUpdateSession(0, error -> Log2.info("HostFragment: flexible update not started, " + error));
        } else {
            appUpdateController.listenForUpdateInfo();
        }
    }

    public AppUpdateController getAppUpdateController() {
        return appUpdateController;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ActivityController sees results first, so a request code it claims never reaches the
        // update check; MainFragment's override offers results to its menu before calling this.
        if (activityController != null && activityController.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == RC_APP_UPDATE) {
            appUpdateController.onUpdateComplete(resultCode);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Each field is nulled after dispose, so a repeated onDestroy does nothing twice;
        // getAlarmController and getMomentController would build new instances if called later.
        if (alarmController != null) {
            alarmController.dispose();
            alarmController = null;
        }
        if (momentController != null) {
            momentController.dispose();
            momentController = null;
        }
        if (appUpdateController != null) {
            appUpdateController.dispose();
            appUpdateController = null;
        }
        super.onDestroy();
    }

    /** Starts the app again from its launcher activity. */
    public void restartApp() {
        FragmentActivity activity = requireActivity();
        // getLaunchIntentForPackage returns null when the package has no launcher activity; in
        // that case the activity still finishes without starting anything.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            // NEW_TASK together with CLEAR_TASK removes the task's current activities, so the
            // launcher activity starts in a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    private FragmentController controller;

    /** The fragment's screen parts; null until its view exists. */
    public FragmentController getController() {
        return controller;
    }

    protected void setController(FragmentController controller) {
        this.controller = controller;
    }

    /**
     * Shows the purchase screen on the given page (0: the ad-free version).
     */
    public void selectPage(int pageIndex) {
        PurchaseLauncher.launch(requireContext(), pageIndex);
    }

    private GuideController guideController;
    /**
     * Starts true, so the fragment counts as paused until its first onResume.
     */
    private boolean paused = true;
    private long resumeTime;

    @Override
    public Fragment getFragment() {
        return this;
    }

    /** The guides shown over this screen. */
    public GuideController getGuideController() {
        if (guideController == null) guideController = new GuideController(this);
        return guideController;
    }

    /** The screen's app object; null before its view exists. */
    public abstract AppContext getAppContext();

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        resumeTime = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        // The alarm controller is told before the flag flips, so during its onPause isPaused()
        // still returns false.
        if (alarmController != null) alarmController.onPause();
        paused = true;
        super.onPause();
    }

    public boolean isPaused() {
        return paused;
    }

    /** When the screen last came to the front, in ms since the epoch. */
    public long getResumeTime() {
        return resumeTime;
    }

    /**
     * The launcher activity's intent, at start or a new one: a tapped push notification is acted
     * on.
     */
    public void handleIntent(Intent intent) {
        if (NotificationIntentHelper.isFirebaseNotification(intent)) {
            new NotificationIntentHandler(this).handleNotificationIntent(intent);
        } else if (MainActivity.isAlarmIntent(intent)) {
            MainAlarmController controller = getAlarmController();
            HostApp.get().requestLoad(() -> {
                // Compares against the controller captured before the load. If onDestroy has
                // nulled the field meanwhile, or a new controller replaced it, this stale callback
                // does nothing.
                if (alarmController != controller) return;
                // a screen that the alarm started rings it once its GL side is ready (onGlReady)
                if (getAppContext().isGlThreadReady()) controller.handleAlarmIntent2(intent);
                else pendingAlarm = AlarmInstance.fromId(requireContext().getContentResolver(), intent.getLongExtra("_id", -1));
            });
        }
    }

    /**
     * Set only when an alarm intent arrives before the GL thread is ready; onGlReady reads it once
     * and then clears it.
     */
    private AlarmInstance pendingAlarm;

    /**
     * The main screen's GL side and landscape are ready: the alarm that waited for them rings,
     * unless its notification answered it meanwhile.
     */
    public void onGlReady() {
        if (pendingAlarm == null || alarmController == null) return;
        // The instance is read again by id because its state may have changed since it was stored;
        // pendingAlarm is cleared before handling, so a second onGlReady call returns early.
        AlarmInstance alarm = AlarmInstance.fromId(requireContext().getContentResolver(), pendingAlarm.id);
        pendingAlarm = null;
        // Only an instance still in FIRED_STATE rings. A missing or already answered instance
        // instead releases the wake lock that MainActivity took for the alarm intent.
        if (alarm != null && alarm.alarmState == AlarmInstance.FIRED_STATE) alarmController.handleAlarmInstance(alarm);
        else ((MainActivity) requireActivity()).releaseAlarmWakeLock2();
    }

    /**
     * Built on the first getAlarmController call; the pause, stop and destroy hooks act on it only
     * when it exists.
     */
    private MainAlarmController alarmController;

    /** Rings the alarms over this screen. */
    public MainAlarmController getAlarmController() {
        if (alarmController == null) alarmController = new MainAlarmController(this);
        return alarmController;
    }

    @Override
    public void onStop() {
        if (alarmController != null) alarmController.onStop();
        super.onStop();
    }

    private ActivityController activityController;
    private MomentController momentController;
    private ShareController shareController;

    /** Starts share targets and reports when the user comes back. */
    public ActivityController getActivityController() {
        if (activityController == null) activityController = new ActivityController();
        return activityController;
    }

    /** The weather moment this screen shows; made on first use, once the host model is loaded. */
    public MomentController getMomentController() {
        if (momentController == null) momentController = new MomentController();
        return momentController;
    }

    /** Shares a screenshot with the forecast, or the current landscape. */
    public ShareController getShareController() {
        if (shareController == null) shareController = new ShareController(this);
        return shareController;
    }

    public MainActivity getMainActivity() {
        return (MainActivity) requireActivity();
    }

    public AppContext getApp() {
        return getAppContext();
    }

    /** A share target is open over the app: the app counts as covered by a native window. */
    public void onShareStarted() {
        // getAppContext() is null before the view exists, so share start and finish then change
        // nothing.
        if (getAppContext() != null) getAppContext().setNativeWindowOpen(true);
    }

    public void onShareFinished() {
        if (getAppContext() != null) getAppContext().setNativeWindowOpen(false);
    }
}
