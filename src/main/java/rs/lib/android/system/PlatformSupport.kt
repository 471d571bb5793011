package rs.lib.android.system

import com.google.firebase.FirebaseApp
import rs.lib.mp.ContextHolder

/** What the device and the build support. */
object PlatformSupport {
    /**
     * True when this build has no Firebase set up (no google-services configuration made a
     * FirebaseApp), so Firebase services must not be called.
     */
    @JvmStatic
    fun isFirebaseDisabled(): Boolean = FirebaseApp.getApps(ContextHolder.getContext()).isEmpty()
}
