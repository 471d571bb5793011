/*
 * Static helpers for runtime permission checks, the widget manager lookup, and checking, taking
 * and releasing persisted read and write grants on content URIs.
 */
package app.platform;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;

public class AndroidPermissions {
    public static boolean hasPermission(Context context, String permission) {
        // Before M, permissions are granted at install time, so any permission counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static AppWidgetManager getAppWidgetManager(Context context) {
        // Below Lollipop the manager comes from AppWidgetManager.getInstance rather than from the
        // system service lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return AppWidgetManager.getInstance(context);
        } else {
            return (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);
        }
    }

    public static boolean hasUriReadPermission(Context context, Uri uri) {
        // Checks the grant for the process and uid of the current Binder caller; outside an
        // incoming IPC call these are this process's own.
        return context.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasUriWritePermission(Context context, Uri uri) {
        // Both flags are passed, so the result is granted only when read and write are both held.
        return context.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void releaseUriPermission(Context context, Uri uri) {
        // the same flags as takeUriPermission() persisted
        int i = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        try {
            context.getContentResolver().releasePersistableUriPermission(uri, i);
        } catch (SecurityException e) {
            // ignore
        }
    }

    public static void takeUriPermission(Context context, Uri uri) {
        int i = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Unlike releaseUriPermission, a SecurityException from the resolver is not caught here
        // and reaches the caller.
        context.getContentResolver().takePersistableUriPermission(uri, i);
    }
}
