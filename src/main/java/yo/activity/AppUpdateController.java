/*
 * Drives an in-app update through the platform's UpdateController. An info request decides whether
 * to start a flow, events from the manager report install progress, and the host's activity result
 * ends the flow. There are two entry points. listenForUpdateInfo is a passive check that restarts
 * a pending flow with type 1 and offers a restart once a download is done. startUpdateSession is
 * run by a caller and reports each refusal through an ErrorCallback. updateType, updateInfo and
 * errorCallback are shared state: startUpdateFlow and startUpdateSession set them, and
 * onUpdateComplete or a status-5 event clears them.
 */
package yo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import rs.lib.mp.Log2;
import rs.lib.android.appupdate.UpdateController;
import rs.lib.android.appupdate.UpdateInfo;
import rs.lib.android.appupdate.UpdateInfoTask;

import rs.lib.mp.Analytics;
import rs.lib.mp.RsError;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

import yo.app.R;
import yo.host.HostApp;
import yo.host.model.AppStore;
import yo.host.model.PlatformInfo;

/**
 * Initiates the in-app update flow and tracks the update state.
 */
public class AppUpdateController {
    /**
     * -1 means no flow is in progress.
     */
    private int updateType = -1;
    /**
     * Kept so that a cancelled flow of type 1 can be restarted with the same info in
     * onUpdateComplete.
     */
    private UpdateInfo updateInfo;
    private final UpdateController appUpdateManager;
    private HostFragment host;
    /**
     * The caller's callback for the current session. Each path that reports to it nulls it right
     * after, and RESULT_OK drops it unused, so it fires at most once per assignment.
     */
    private ErrorCallback errorCallback;
    /**
     * Added to the manager's events by each startUpdateFlow call. It reacts to install status
     * codes pushed by the manager.
     */
    private EventListener<Integer> updateEventListener = new EventListener<Integer>() {
        @Override
        public void onEvent(Integer e) {
            int updateStatus = e;
            // the update has failed
            if (updateStatus == 5) {
                // Status 5 clears errorCallback. A flow started by the passive check has none.
                if (errorCallback != null) {
                    errorCallback.onError(new RsError("error", Localization.get("Error")));
                }
                errorCallback = null;
                updateType = -1;
                updateInfo = null;
            }
            // the update has been downloaded
            if (updateStatus == 11) {
                showRestartSnackbar();
            }
            // Status 20 unregisters the listener, so later manager events go unhandled until
            // startUpdateFlow adds it again.
            if (updateStatus == 20) {
                appUpdateManager.getEvents().remove(updateEventListener);
            }
        }
    };

    /**
     * The manager comes from the host app's platform and is released again in dispose.
     */
    public AppUpdateController(HostFragment host) {
        Log2.info("AppUpdateController()");

        this.host = host;
        appUpdateManager = HostApp.get().platform.getAppUpdateManager();
    }

    /**
     * Callback of the passive check. Unlike startUpdateSession, a failed request is ignored
     * silently. The two checks below are independent, so one result may both show the restart
     * prompt and start a flow.
     */
    private void onUpdateInfoReceived(UpdateInfoTask task, TaskEvent taskResult) {
        if (!task.isSuccess()) return;
        UpdateInfo info = task.getResult();

        if (info.getInstallStatus() == 11) {
            showRestartSnackbar();
        }

        if (info.getUpdateAvailability() == 3) {
            // Restarted with type 1 and no errorCallback, so failures of this flow reach no
            // caller.
            startUpdateFlow(info, 1);
        }
    }

    private void onRestartClick(View view) {
        // Restart action of the snackbar, which hands over to the manager to complete the
        // downloaded update.
        appUpdateManager.completeUpdate();
    }

    /**
     * Shows a blocking dialog whose only button restarts the app through the host.
     */
    public static void showUpdateDialog(final HostFragment host) {
        String title = Localization.get("Download new version!");
        String message = Localization.get("You need to update YoWindow");

        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity())
                .setMessage(message)
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setPositiveButton(Localization.get("Update"), null);

        // Overrides the setCancelable(true) above, so the back key cannot close the dialog.
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        // The listener is replaced only after show() because getButton returns null before then. A
        // listener set this way does not dismiss the dialog, so it stays until the app restarts.
        alert.show();

        // override clicks
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> host.restartApp());
    }

    private void showRestartSnackbar() {
        // Needs a coordinatorLayout in the host activity's layout and a non-null host.
        View container = host.getActivity().findViewById(R.id.coordinatorLayout);
        Snackbar snackbar = Snackbar.make(container, Localization.get("YoWindow update has just been downloaded."), Snackbar.LENGTH_INDEFINITE);
        try {
            // A NullPointerException from setting the action or showing is logged, so the caller's
            // update logic goes on without a prompt.
            snackbar.setAction(Localization.get("Restart").toUpperCase(), view -> onRestartClick(view)
            );
            snackbar.show();
        }
        catch (NullPointerException e) {
            Log2.error(e);
        }
    }

    /**
     * State is stored before the launch so that onUpdateComplete can reset it or retry with the
     * same type and info.
     */
    private void startUpdateFlow(UpdateInfo updateInfo, int updateType) {
        Log2.info("AppUpdateController.startUpdateFlow(), updateType=" + updateType);
        Analytics.logEvent("app_update_start_flow", null);
        this.updateType = updateType;
        this.updateInfo = updateInfo;
        FragmentActivity activity = host.getActivity();
        appUpdateManager.getEvents().add(updateEventListener);
        Log2.info("Before startUpdateFlowForResult()");
        // 18 is the request code of the update flow
        appUpdateManager.startUpdateFlowForResult(updateInfo, updateType, activity, 18);
    }

    /**
     * Drops the host reference and releases the manager taken in the constructor. Methods that
     * reach host.getActivity() need host, so the controller is not used after this.
     */
    public void dispose() {
        Log2.info("AppUpdateController.dispose()");
        host = null;
        appUpdateManager.release();
    }

    /**
     * Passive check with no error reporting; onUpdateInfoReceived handles the result.
     */
    void listenForUpdateInfo() {
        UpdateInfoTask task = appUpdateManager.requestUpdateInfo();
        // The lambda captures task, because the result is read from the task and not from the
        // event.
        task.onFinishCallback = (e)->{
            onUpdateInfoReceived(task, e);
        };
        task.start();
    }

    /**
     * Reports a result that is not RESULT_OK to errorCallback, if one is still set.
     */
    void onUpdateComplete(int resultCode) {
        Log2.info("AppUpdateController.onUpdateComplete()");
        FragmentActivity activity = host.getActivity();
        // finishUpdate runs for every result code, before the state is reset.
        appUpdateManager.finishUpdate();
        // No matter with which result code, reset update state
        int updateType = this.updateType;
        UpdateInfo updateInfo = this.updateInfo;
        this.updateType = -1;
        this.updateInfo = null;
        // Only a result that is not RESULT_OK is an error for the caller.
        ErrorCallback callback = errorCallback;
        errorCallback = null;
        // Now check the result
        if (resultCode == Activity.RESULT_OK) {
            Log2.info("ok");
            Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show();
            Analytics.logEvent("app_update_success", null);
            return;
        }
        // Code 1 is only logged; the state stays cleared and nothing is retried.
        if (resultCode == 1) {
            Log2.info("ActivityResult.RESULT_IN_APP_UPDATE_FAILED");
            Analytics.logEvent("app_update_failed", null);
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            Log2.info("Activity.RESULT_CANCELED");
            Analytics.logEvent("app_update_cancelled", null);
            // Only type 1 is retried. For example, a session of type 1 that is cancelled calls
            // startUpdateFlow(info, 1), which sets the state again. The callback was already
            // taken, so the caller still gets an error and the new flow has none.
            if (updateType == 1) {
                // Immediately re-start the flow
                startUpdateFlow(updateInfo, updateType);
            }
        }
        else {
            Log2.info("Unexpected resultCode=" + resultCode);
        }
        // Reached for every code other than RESULT_OK, including a cancel that restarted the flow.
        if (callback != null) {
            callback.onError(new RsError("error", Localization.get("Error")));
        }
        Toast.makeText(activity, "App update error, resultCode=" + resultCode, Toast.LENGTH_LONG).show();
    }

    /**
     * start update session for API 21 and above
     */
    public void startUpdateSession(int updateType, ErrorCallback errorCallback) {
        Log2.info("AppUpdateController.startUpdateSession(), updateType=" + updateType);
        // Stored first because the async callback below and the event listener read the field, not
        // the parameter.
        this.errorCallback = errorCallback;
        // The API 21 floor is waived for one store value. With any other store on API 19, this
        // throws synchronously instead of reporting through errorCallback.
        if (PlatformInfo.appStore != AppStore.HUAWEI && Build.VERSION.SDK_INT < 21) {
            throw new IllegalStateException("App update is only available starting from API 21");
        }
        UpdateInfoTask task = appUpdateManager.requestUpdateInfo();
        task.onFinishCallback = new Task.Callback() {
            @Override
            public void onFinish(TaskEvent e) {
                // A failed info request is sent to the callback as an error.
                if (!task.isSuccess()) {
                    AppUpdateController.this.errorCallback.onError(new RsError("error", Localization.get("Error")));
                    AppUpdateController.this.errorCallback = null;
                    return;
                }
                UpdateInfo info = task.getResult();
                // Any availability other than 2 ends the session with an error, while the passive
                // check acts on 3 instead.
                if (info.getUpdateAvailability() != 2) {
                    Log2.info("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + info.getUpdateAvailability());
                    AppUpdateController.this.errorCallback.onError(new RsError("error", Localization.get("Error")));
                    AppUpdateController.this.errorCallback = null;
                    return;
                }
                if (!info.isUpdateTypeAllowed(updateType)) {
                    Log2.warn("Update type is not allowed, updateType=" + updateType);
                    AppUpdateController.this.errorCallback.onError(new RsError("error", Localization.get("Error")));
                    AppUpdateController.this.errorCallback = null;
                    return;
                }
                // The only path that leaves errorCallback set, so later failures reach it through
                // the listener or onUpdateComplete.
                startUpdateFlow(info, updateType);
            }
        };
        task.start();
    }

    /**
     * Called with a generic localized error, whatever the cause.
     */
    public static interface ErrorCallback {
        public void onError(RsError error);
    }
}
