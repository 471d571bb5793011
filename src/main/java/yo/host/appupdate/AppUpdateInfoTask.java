/*
 * Fetches update info asynchronously from the controller's AppUpdateManager and finishes the task
 * with it. On success the result is wrapped in AppUpdateInfoWrapper and stored before done is
 * called. On failure the task ends with a localized generic error.
 */
package yo.host.appupdate;

import android.os.Build;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.gms.tasks.Task;

import rs.lib.android.appupdate.UpdateInfoTask;

import rs.lib.mp.RsError;
import rs.lib.mp.locale.Localization;

public final class AppUpdateInfoTask extends UpdateInfoTask {
    private final AppUpdateController appUpdate;

    public AppUpdateInfoTask(AppUpdateController appUpdate) {
        super();
        this.appUpdate = appUpdate;
    }

    private static void onSuccess(AppUpdateInfoTask task, AppUpdateInfo nativeInfo) {
        task.setInfo(new AppUpdateInfoWrapper(nativeInfo));
        task.done();
    }

    /**
     * The exception itself is dropped; callers see only the "error" id and localized text.
     */
    private static void onFailure(AppUpdateInfoTask task, Exception e) {
        String message = Localization.get("Error");
        task.errorFinish(new RsError("error", message));
    }

    @Override
    protected void doStart() {
            // Below API 21, doStart throws instead of finishing the task with an error.
            if (Build.VERSION.SDK_INT >= 21) {
                Task<AppUpdateInfo> appUpdateInfo = this.appUpdate.getAppUpdateManager().getAppUpdateInfo();
                appUpdateInfo.addOnSuccessListener(info -> onSuccess(this, info));
                appUpdateInfo.addOnFailureListener(e -> onFailure(this, e));
            } else {
                throw new IllegalStateException("App update is only available starting from API 21");
            }
    }
}
