package yo.host.model

import core.android.task.RunnableTask

class ModelInitTask(private val hostLoadTask: HostLoadTask) : RunnableTask<Any?>() {
    protected override fun doRun() {
        HostLoadTask.finishModelSetup(hostLoadTask)
    }
}
