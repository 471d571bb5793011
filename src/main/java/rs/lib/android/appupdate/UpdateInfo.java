/*
 * A read-only view of a store's answer about an update: whether an update type is allowed, its
 * availability and its install status.
 */
package rs.lib.android.appupdate;

/**
 * What a store says about an update of this app. Codes follow Play Core: availability 1 none,
 * 2 available, 3 in progress; install status 11 downloaded.
 */
public interface UpdateInfo {
    boolean isUpdateTypeAllowed(int appUpdateType);

    int getInstallStatus();

    int getUpdateAvailability();
}
