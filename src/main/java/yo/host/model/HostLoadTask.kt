/*
 * Builds the app's startup load sequence as one composite task. doInit queues remote config,
 * locale and options loading. When options finish, a callback appends the landscape-model steps
 * and a ModelInitTask, which completes the host model. When that task finishes, loadListener
 * starts location listening, appends the showcase tasks and schedules background workers. The
 * companion functions give ModelInitTask and other callers access to these private steps.
 */
package yo.host.model

import rs.lib.mp.ContextHolder
import rs.lib.mp.locale.LocaleManager
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import shared.lib.app.model.weather.cache.WeatherCacheLoadTask
import yo.host.ClientIdFetchTask
import yo.host.HostApp
import yo.host.model.options.OptionsLoadTask
import yo.host.remoteconfig.RemoteConfigLoadTask
import yo.host.startup.OpenMetaDataTask
import yo.host.startup.PerspectiveToNormalTask
import yo.host.startup.ShowcaseTaskBuilder
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.WeatherCachePurgeWorker
import yo.host.worker.WorkerController

class HostLoadTask : CompositeTask() {
    val model = HostModel()
    /**
     * Makes doInit one-shot: a second call throws instead of queuing every task again.
     */
    private var started = false

    override fun doInit() {
        if (started) throw IllegalStateException("HostLoadTask.doInit() already seen")
        started = true
        add(RemoteConfigLoadTask(HostApp.geti().getRemoteConfig()), true)
        val localeProvider = LocaleManager.asyncAccess as LocaleAsyncAccess
        add(localeProvider.createLoadTask(), true)
        val publicFsListLoad = OptionsLoadTask()
        add(publicFsListLoad, true)

        publicFsListLoad.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                // This local hides the HostLoadTask model field, so storage and createLoadTask
                // below belong to the LocationModel, not to HostModel.
                val model = model.landscapeModel
                val perspectiveToNormalTask = PerspectiveToNormalTask()
                // The perspective and metadata steps are queued only when their need flag is set.
                // The landscape load and ModelInitTask are always queued after them, in this
                // order.
                if (perspectiveToNormalTask.need) {
                    add(perspectiveToNormalTask, false, "successive")
                }

                val openMetaDataTask = OpenMetaDataTask(model.storage)
                if (openMetaDataTask.need) {
                    add(openMetaDataTask, false, "successive")
                }
                add(model.createLoadTask(), false, "successive")

                val t = ModelInitTask(this@HostLoadTask)
                add(t, false, "successive")
                // Fires after ModelInitTask, so location listening and showcase loading start only
                // once the host model has loaded.
                t.onFinishCallback = loadListener
            }
        }
        add(ClientIdFetchTask())
        // Runs during doInit, before loadListener schedules any worker.
        WorkerController.setup(ContextHolder.getContext())
        add(WeatherCacheLoadTask())
    }

    private val loadListener: Task.Callback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val hostModel = HostApp.geti().model
            hostModel.startLocationListening()
            onModelReady(this@HostLoadTask)
            CheckShowcaseVersionWorker.schedule(HostApp.geti().getAppContext())
            WeatherCachePurgeWorker.schedule(HostApp.geti().getAppContext())
        }
    }

    companion object {
        fun onModelReady(task: HostLoadTask) {
            task.addShowcaseLandscape()
        }

        fun finishModelSetup(task: HostLoadTask) {
            task.initHostModel()
        }

        fun getLoadListener(task: HostLoadTask): Task.Callback {
            return task.loadListener
        }
    }

    private fun addShowcaseLandscape() {
        val t = CompositeTask()
        val builder = ShowcaseTaskBuilder()
        builder.build(t)
        add(t)
    }

    private fun initHostModel() {
        model.loadInWorkerThread()
        model.serverState.applyEdition(HostModel.edition)
        HostApp.geti().onModelLoaded(model)
    }
}
