/*
 * Finds the landscape's local folder from its short id, deletes it on a new thread, and posts the
 * outcome to the task's thread controller.
 */
package yo.lib.gl.stage.landscape

import java.io.File
import rs.lib.mp.RsError
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.Task
import yo.lib.gl.stage.landscape.photo.PhotoLandscape

/**
 * Deletes the downloaded files of a remote landscape (its local folder), on a worker thread.
 */
class RemoveLandscapeFilesTask(private val landscapeUrl: String) : Task() {

    init {
        name = "RemoveLandscapeFilesTask, url=$landscapeUrl"
    }

    override fun doStart() {
        val dir = File(LandscapeServer.getLandscapeDir(PhotoLandscape.parseShortId(landscapeUrl)))
        val controller = getThreadController()
        Thread {
            // A folder that is already gone counts as success. A partial delete reports an error
            // and leaves the remaining files on disk.
            val ok = !dir.exists() || dir.deleteRecursively()
            controller.post {
                if (ok) done() else errorFinish(RsError("error", Localization.translate("Error"), "can't delete $dir"))
            }
        }.start()
    }
}
