/*
 * Runs HostLoadTask's final host-model setup as one step of its sequence.
 */
package yo.host.model

import rs.lib.mp.task.RunnableTask

class ModelInitTask(private val hostLoadTask: HostLoadTask) : RunnableTask<Any?>() {
    protected override fun doRun() {
        HostLoadTask.finishModelSetup(hostLoadTask)
    }
}
