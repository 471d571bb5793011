/*
 * Reads the server version on a new thread, then posts two steps. The version comparison and the
 * info update go to the main thread. Finishing the task goes to the thread controller the task
 * runs on. A failed read only finishes the task with an error and leaves the landscape info
 * unchanged.
 */
package yo.lib.gl.stage.landscape

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController
import yo.lib.gl.stage.landscape.photo.PhotoLandscape

/**
 * Asks the landscape server whether a newer version of a remote landscape exists: it reads the
 * server's manifest and, when its version is above the local one, marks the landscape info for
 * a new download (applied on the main thread).
 */
class CheckLandscapeServerVersionTask(private val landscapeId: String) : Task() {

    init {
        name = "CheckLandscapeServerVersionTask, id=$landscapeId"
    }

    override fun doStart() {
        // The url of the server manifest is built from the short id parsed out of landscapeId.
        val url = LandscapeServer.getFileUrl(PhotoLandscape.parseShortId(landscapeId), "landscape.ywlj")
        val controller = getThreadController()
        Thread {
            var serverVersion = -1
            var error: RsError? = null
            try {
                serverVersion = readServerVersion(url)
            } catch (e: IOException) {
                error = RsError("loadError", Localization.translate("Network error"), "${e.message}, url=$url")
            }
            // The two posts go to different controllers, so the info update and the task's finish
            // are not ordered against each other.
            ThreadController.main().post {
                if (error == null) onServerVersion(serverVersion)
            }
            controller.post {
                if (error != null) errorFinish(error) else done()
            }
        }.start()
    }

    private fun readServerVersion(url: String): Int {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // Any status other than 200 counts as a network error.
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
            val text = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val manifest = LandscapeManifest()
            manifest.deserialize(text)
            return manifest.version
        } finally {
            connection.disconnect()
        }
    }

    private fun onServerVersion(serverVersion: Int) {
        // A landscape that has left the collection in the meantime is skipped.
        val info = LandscapeInfoCollection.get(landscapeId) ?: return
        // An info without a manifest counts as version -1, so any server version of 0 or more
        // marks it. Example: local 3 and server 4 mark it for download, while server 3 does not.
        val localVersion = if (info.hasManifest) info.manifest.version else -1
        Log2.info("CheckLandscapeServerVersionTask, id=$landscapeId, local=$localVersion, server=$serverVersion")
        if (serverVersion > localVersion) {
            info.isRedownloadPending = true
            info.apply()
            LandscapeInfoCollection.apply()
        }
    }
}
