/*
 * Adds nothing once the showcase file exists. Otherwise it adds a JSON download to the parent, and
 * that download's finish saves the body.
 */
package yo.host.startup

import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.task.CompositeTask

/**
 * Adds the download of the showcase to a start task when none is kept yet. The download is
 * optional: without it the start goes on.
 */
class ShowcaseTaskBuilder {
    fun build(parent: CompositeTask) {
        if (ShowcaseStore.file.exists()) return
        val task = object : JsonDownloadTask(ShowcaseStore.getUrl()) {
            override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
                val json = json
                // Only a successful download with parsed JSON is saved, so a failure leaves no
                // file and the next build tries again.
                if (isSuccess && json != null) {
                    ShowcaseStore.save(json)
                }
            }
        }
        parent.add(task, true)
    }
}
