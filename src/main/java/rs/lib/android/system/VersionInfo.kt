package rs.lib.android.system

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** This app's own version, as its package declares it. */
object VersionInfo {
    /** The version code; 0 when the package can't be read. */
    @JvmStatic
    fun getVersionCode(context: Context): Long {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }
}
