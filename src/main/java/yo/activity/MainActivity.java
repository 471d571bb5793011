/*
 * Launcher activity. On a fresh creation it adds MainFragment to fragment_container. On a first
 * run without the stored done flag, it waits for the host load and runs
 * LocationOnboardingController, whose fragments are swapped into onboarding_container. When the
 * controller's finish signal fires, the done flag is stored, the controller is stopped and its
 * fragment is removed. Alarm intents, at creation or through onNewIntent, take a screen-waking
 * wake lock that HostFragment releases once the alarm is handled or dropped; onDestroy releases it
 * as well.
 */
package yo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import yo.activity.location.LocationOnboardingController;
import yo.app.PermissionUiController;
import yo.app.R;
import yo.host.HostApp;
import yo.host.model.options.PreferenceStore;
import yo.lib.android.FragmentHost;

/**
 * The launcher activity: hosts the main fragment. On the first launch, once the host model is
 * loaded, the first-run location setup shows its steps over the main fragment.
 */
public class MainActivity extends AppCompatActivity implements FragmentHost<Fragment> {
    private static final String ONBOARDING_DONE = "locationOnboardingDone";
    private PermissionUiController permissionController;
    private LocationOnboardingController onboarding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lock is taken before the layout and fragments are set up; HostFragment.onGlReady or
        // onDestroy releases it.
        if (isAlarmIntent(getIntent())) acquireAlarmWakeLock();
        setContentView(R.layout.main_activity);
        permissionController = new PermissionUiController(this);
        // Only on a fresh start; after recreation the fragment manager restores MainFragment
        // itself, and adding another would put two in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new MainFragment())
                    .commitNow();
        }
        // Both conditions must hold: 0 means onboarding was never completed, and
        // onLocationOnboardingFinish writes 1, so it runs at most until it finishes once.
        if (PreferenceStore.isFirstRun() && PreferenceStore.getLong(ONBOARDING_DONE, 0L) == 0L) {
            HostApp.getInstance().requestLoad(this::startLocationOnboarding);
        }
    }

    private void startLocationOnboarding() {
        // The load callback may arrive after the activity is finishing or destroyed, or a second
        // time; each case returns early, so at most one controller runs.
        if (isFinishing() || isDestroyed() || onboarding != null) return;
        onboarding = new LocationOnboardingController(this);
        onboarding.getFinishSignal().add((rs.lib.mp.event.EventListener<Boolean>) value -> onLocationOnboardingFinish());
        onboarding.start();
        showFragmentWithAnimation(onboarding.getStartFragment());
    }

    private void onLocationOnboardingFinish() {
        PreferenceStore.putLong(ONBOARDING_DONE, 1L);
        onboarding.stop();
        onboarding = null;
        Fragment fragment = getFragment();
        // A commit after state is saved would throw, so in that case the onboarding fragment stays
        // in its container.
        if (fragment != null && !getSupportFragmentManager().isStateSaved()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        }
    }

    /** The first-run location setup while it runs, else null. */
    public LocationOnboardingController getLocationOnboardingController() {
        return onboarding;
    }

    public PermissionUiController getPermissionController() {
        return permissionController;
    }

    @Override
    public Fragment getFragment() {
        // Returns only the onboarding container's fragment, never MainFragment in
        // fragment_container.
        return getSupportFragmentManager().findFragmentById(R.id.onboarding_container);
    }

    @Override
    public void showFragmentWithAnimation(@NonNull Fragment fragment) {
        // After state is saved the fragment is not shown at all, rather than committed with state
        // loss.
        if (getSupportFragmentManager().isStateSaved()) return;
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.onboarding_container, fragment)
                .commitNow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Onboarding gets the back press first; when it returns true, the activity does not go
        // back.
        if (onboarding != null && onboarding.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (onboarding != null) {
            onboarding.stop();
            onboarding = null;
        }
        releaseAlarmWakeLock2();
        super.onDestroy();
    }

    /** A tap on a notification while the app runs brings its intent here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, getIntent() returns this intent, so later reads such as MainFragment's
        // in onViewCreated see it instead of the launch intent.
        setIntent(intent);
        if (isAlarmIntent(intent)) acquireAlarmWakeLock();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof HostFragment) {
            ((HostFragment) fragment).handleIntent(intent);
        }
    }

    private PowerManager.WakeLock alarmWakeLock;

    /** An alarm that rings opens the app with its instance id. */
    public static boolean isAlarmIntent(Intent intent) {
        // Any intent carrying an "_id" extra counts; HostFragment reads that extra as a long alarm
        // instance id.
        return intent != null && intent.hasExtra("_id");
    }

    /** Keeps the screen on and bright while the alarm rings over the main screen. */
    @SuppressWarnings("deprecation")
    private void acquireAlarmWakeLock() {
        // A lock that is still held is kept, so repeated alarm intents never stack locks.
        if (isWakeLockHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        alarmWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app:alarm");
        // The timeout is 10 × 60 × 1000 = 600,000 ms, or ten minutes, after which the system
        // releases the lock even if nothing else does.
        alarmWakeLock.acquire(10 * 60 * 1000L);
    }

    public boolean isWakeLockHeld() {
        return alarmWakeLock != null && alarmWakeLock.isHeld();
    }

    public void releaseAlarmWakeLock2() {
        // Can run any number of times: with no lock, or one already released, it only clears the
        // field.
        if (alarmWakeLock != null && alarmWakeLock.isHeld()) alarmWakeLock.release();
        alarmWakeLock = null;
    }
}
