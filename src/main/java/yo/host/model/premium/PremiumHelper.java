/*
 * Asks the platform's package manager, afresh on every call, whether the device has one system
 * feature, and reports the answer.
 */
package yo.host.model.premium;

import rs.lib.mp.ContextHolder;

/** Where the app runs, for its licence rules. */
public class PremiumHelper {
    /** The app runs on a desktop (a ChromeOS device with Android apps). */
    public static boolean isDesktop() {
        return ContextHolder.getContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }
}
