/*
 * Implements the shared UpdateController on top of the Play Core in-app update manager.
 * createInfoTask returns an AppUpdateInfoTask that queries this manager. startUpdateFlow expects
 * the UpdateInfo that task produced, registers an install-state listener and launches the flow.
 * Each install status the listener receives is sent as an int on the status signal. The listener
 * is removed when the flow fails to start, on cancel, and on dispose.
 */
package yo.host.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.LocalAppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import rs.lib.mp.Log2;
import rs.lib.android.appupdate.UpdateController;
import rs.lib.android.appupdate.UpdateInfo;
import rs.lib.android.appupdate.UpdateInfoTask;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.ContextHolder;

public final class AppUpdateController extends UpdateController {
    private final AppUpdateManager appUpdateManager;
    private final InstallStateUpdatedListener installListener;

    public AppUpdateController() {
        // The Play store stand-in (stubs/), in place of AppUpdateManagerFactory.create(context).
        this.appUpdateManager = LocalAppUpdateManagerFactory.create(ContextHolder.getContext());
        // Created once so the same instance can be unregistered later; a fresh lambda would not
        // match the one registered.
        this.installListener = state -> onStateUpdate(this, state);
    }

    /**
     * Forwards the raw install status, so subscribers receive the manager's own status codes.
     */
    private static void onStateUpdate(AppUpdateController controller, InstallState state) {
        int installStatus = state.installStatus();
        Log2.debug("AppUpdateController.onStateUpdate(), state.status=" + installStatus);
        controller.getStatusSignal().dispatch(installStatus);
    }

    public final AppUpdateManager getAppUpdateManager() {
        return this.appUpdateManager;
    }

    @Override
    public UpdateInfoTask createInfoTask() {
        return new AppUpdateInfoTask(this);
    }

    @Override
    public void startUpdateFlow(UpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) {
        this.appUpdateManager.registerListener(this.installListener);
        try {
            // appUpdateInfo must be an AppUpdateInfoWrapper, or the cast throws
            // ClassCastException.
            this.appUpdateManager.startUpdateFlowForResult(((AppUpdateInfoWrapper) appUpdateInfo).getInfo(), appUpdateType, activity, requestCode);
        } catch (IntentSender.SendIntentException e2) {
            Log2.debug("Exception...\n" + e2);
            Diagnostics.scope.report(e2);
            this.appUpdateManager.unregisterListener(this.installListener);
        }
    }

    @Override
    public void cancel() {
        // Subscribers get the fixed status 20 before the listener is detached and further statuses
        // stop.
        getStatusSignal().dispatch(20);
        this.appUpdateManager.unregisterListener(this.installListener);
    }

    @Override
    public void completeUpdate() {
        this.appUpdateManager.completeUpdate();
    }

    @Override
    public void dispose() {
        this.appUpdateManager.unregisterListener(this.installListener);
    }
}
