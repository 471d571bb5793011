/*
 * Adapts a Play Core AppUpdateInfo to the library's UpdateInfo by forwarding each query to the
 * wrapped object.
 */
package yo.host.appupdate;

import com.google.android.play.core.appupdate.AppUpdateInfo;

import rs.lib.android.appupdate.UpdateInfo;

public final class AppUpdateInfoWrapper implements UpdateInfo {
    private final AppUpdateInfo info;

    public AppUpdateInfoWrapper(AppUpdateInfo appUpdateInfo) {
        this.info = appUpdateInfo;
    }

    /**
     * AppUpdateController.startUpdateFlow unwraps the native object here, because the manager
     * needs it.
     */
    public final AppUpdateInfo getInfo() {
        return this.info;
    }

    @Override
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return this.info.isUpdateTypeAllowed(appUpdateType);
    }

    @Override
    public int getInstallStatus() {
        return this.info.installStatus();
    }

    @Override
    public int getUpdateAvailability() {
        return this.info.updateAvailability();
    }
}
