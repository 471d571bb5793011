/*
 * Answers whether a runtime permission is granted or blocked for good, with a count of refusals
 * kept in the preference store under one key per permission. PermissionApiImpl checks against the
 * app context and treats two or more recorded refusals as permanent. AndroidPermissionApi checks
 * against its activity and also treats a refused permission with no rationale to show as
 * permanent. recordResult must be called with each request's outcome, or every count stays at zero
 * and nothing ever reads as blocked.
 */
package yo.host.ui.landscape.organizer.permission

import android.app.Activity
import android.content.Context
import app.platform.AndroidPermissions
import rs.lib.mp.ContextHolder
import yo.host.model.options.PreferenceStore

/** What a screen knows of a runtime permission: granted, or blocked by the user for good. */
interface PermissionApi {
    fun isGranted(permission: String): Boolean

    fun isPermanentlyDenied(permission: String): Boolean
}

/**
 * Answers from the app's context and the denials the app has seen: the platform blocks a
 * permission after the user has refused it twice.
 */
open class PermissionApiImpl : PermissionApi {
    /**
     * Open so that AndroidPermissionApi can check grants against its activity instead of the app
     * context.
     */
    protected open val context: Context
        get() = ContextHolder.getContext()

    override fun isGranted(permission: String): Boolean = AndroidPermissions.hasPermission(context, permission)

    /**
     * With the permission not granted, two recorded refusals give true and one gives false.
     */
    override fun isPermanentlyDenied(permission: String): Boolean =
        !isGranted(permission) && getDenialCount(permission) >= 2

    companion object {
        /**
         * The permission string is appended to a fixed prefix, so each permission keeps its own
         * count.
         */
        private fun key(permission: String) = "permissionDenials." + permission

        @JvmStatic
        fun getDenialCount(permission: String): Long = PreferenceStore.getLong(key(permission), 0L)

        /** Counts a refusal of [permission], or forgets the refusals once it is granted. */
        @JvmStatic
        fun recordResult(permission: String, granted: Boolean) {
            // A grant resets the count to 0 and each refusal adds 1, so two refusals in a row
            // reach the threshold of 2.
            PreferenceStore.putLong(key(permission), if (granted) 0L else getDenialCount(permission) + 1)
        }
    }
}

/**
 * Also asks the activity: after a refusal, a permission for which the platform shows no
 * rationale any more is blocked.
 */
class AndroidPermissionApi(private val activity: Activity) : PermissionApiImpl() {
    override val context: Context
        get() = activity

    override fun isPermanentlyDenied(permission: String): Boolean {
        // With no refusal recorded the answer is false even though the platform also shows no
        // rationale before the first request, so a permission never asked for isn't reported as
        // blocked.
        if (isGranted(permission) || getDenialCount(permission) == 0L) return false
        // After at least one refusal, either two or more refusals or a missing rationale marks it
        // blocked; one refusal with the platform's "don't ask again" chosen therefore already
        // reports true.
        return super.isPermanentlyDenied(permission) || !activity.shouldShowRequestPermissionRationale(permission)
    }
}

/** The organizer's permission answers until its screen gives one that asks the activity. */
class DefaultPermissionApi : PermissionApiImpl()
