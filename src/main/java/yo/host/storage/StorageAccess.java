/*
 * Makes one check on both the SDK the app targets and the SDK the device runs.
 */
package yo.host.storage;

import android.content.Context;
import android.os.Build;

/** Whether the platform keeps apps out of the shared storage (Android 10 and later). */
public final class StorageAccess {
    private StorageAccess() {
    }

    /**
     * Scoped storage: the user's landscape folder is reached only through a document tree the
     * user grants, and files are copied in and out of it.
     */
    public static boolean isScoped(Context context) {
        // Both must be Q or later: an app targeting SDK 28 on an Android 11 device gets false.
        return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
