/*
 * Builds remote URLs and local file paths for app data from the same relative path.
 */
package yo.lib.model.appdata

import java.io.File
import rs.lib.mp.ContextHolder
import yo.lib.model.appdata.server.LocalAppdataServer

/**
 * Where downloadable app data lives: on the app-data server (`<server>/<path>`) and, once
 * downloaded, under `<files dir>/appdata/<path>` (the folder [PurgeAppdataFilesTask] looks after).
 *
 * The server address comes from the system property `appdata.server.url`: "local" (the default)
 * starts the local app-data server stand-in, anything else is used as the address itself.
 */
object AppdataServer {

    @JvmStatic
    fun getBaseUrl(): String {
        // Read on every call, so a changed property applies to the next URL built.
        val setting = System.getProperty("appdata.server.url") ?: "local"
        // In local mode start is called on every call; otherwise a trailing slash is trimmed so
        // joining with "/" never doubles it.
        return if (setting == "local") LocalAppdataServer.start().url else setting.trimEnd('/')
    }

    @JvmStatic
    fun getFileUrl(path: String): String = "${getBaseUrl()}/$path"

    /**
     * The path may include subfolders; building a File creates no folders.
     */
    @JvmStatic
    fun getLocalFile(path: String): File = File(File(ContextHolder.getContext().filesDir, "appdata"), path)
}
