/*
 * Keeps a single AppUpdateController, created on the first call to getAppUpdateManager and
 * returned on every call after that.
 */
package yo.host;

import rs.lib.android.appupdate.UpdateController;

import yo.host.appupdate.AppUpdateController;

/** The services the store platform gives the app; the in-app update is made on first use. */
public final class HostPlatform {
    private UpdateController appUpdateManager;

    public UpdateController getAppUpdateManager() {
        // Created on first use only.
        if (appUpdateManager == null) {
            appUpdateManager = new AppUpdateController();
        }
        return appUpdateManager;
    }
}
