/*
 * Builds texture load tasks for one app-data file. Each task checks for the local copy and
 * downloads it into the file's folder when it is absent. It then hands over to the ordinary
 * texture load from the local path. The download's finish signal decides between failing the task
 * and loading, and cancelling the task cancels a running download.
 */
package yo.lib.gl.stage.util

import rs.lib.mp.display.Stage
import rs.lib.mp.display.TextureLoadTask
import rs.lib.mp.net.DownloadTask
import yo.lib.model.appdata.AppdataServer

/**
 * A texture of the app-data store: the image at [path] (relative, e.g. "flag/256/gb.png") is
 * downloaded once from the app-data server into the app's files and loaded from there into a
 * texture of the [stage]'s renderer, with the [filter] bits of app.texture.Texture. Each task that
 * [loadTaskBuilder] creates loads it anew (after a failure or a lost GL context).
 */
class AppdataTexture(val stage: Stage, val path: String, val filter: Int) {

    fun interface LoadTaskBuilder {
        fun create(): TextureLoadTask
    }

    val loadTaskBuilder: LoadTaskBuilder? = LoadTaskBuilder { LoadTask(this) }

    /** Downloads the file when it is not in the store yet, then loads it as a texture. */
    private class LoadTask(private val texture: AppdataTexture) :
        TextureLoadTask(texture.stage.renderer, AppdataServer.getLocalFile(texture.path).absolutePath) {
        /**
         * This is set only when a download was needed, so cancel has something to stop.
         */
        private var download: DownloadTask? = null

        init {
            filter = texture.filter
        }

        override fun doStart() {
            val file = AppdataServer.getLocalFile(texture.path)
            if (file.exists()) {
                load()
                return
            }
            // The download saves into the local file's parent directory under the same file name,
            // so the later load finds it at the path the texture task was given.
            val task = DownloadTask(AppdataServer.getFileUrl(texture.path), checkNotNull(file.parentFile), file.name)
            download = task
            task.onFinishSignal.add {
                // A task that has already finished, for example by cancelling, ignores the late
                // download result.
                if (!isFinished) {
                    val error = task.error
                    if (error != null) errorFinish(error) else load()
                }
            }
            task.start()
        }

        /**
         * Runs the inherited texture load directly, skipping this class's download check.
         */
        private fun load() = super.doStart()

        override fun doCancel() {
            download?.cancel()
        }
    }
}
