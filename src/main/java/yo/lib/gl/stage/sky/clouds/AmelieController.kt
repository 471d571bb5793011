/*
 * Spawns occasional Amelie clouds in the host's ClassicCloudField. A RepeatTimer runs only while
 * the controller is both enabled and playing. The enabled state comes from the landscape context
 * and is re-read on full context changes; playing is set through setPlay. Each tick spawns in a
 * random cloud, then rearms the timer with a new random delay. Every spawn request goes through
 * callSpawnFunction, which on first use loads the texture atlas and defers the spawn until the
 * load finishes. dispose removes both listeners and cancels the load.
 */
package yo.lib.gl.stage.sky.clouds

import app.weather.thunder.ContextDelta
import app.util.Strings
import rs.lib.mp.FloatRange
import rs.lib.mp.display.TextureAtlasLoadTask
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.StageRenderer
import rs.lib.mp.math.MathUtil
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.RepeatTimer
import yo.lib.gl.stage.sky.clouds.classicCloudField.ClassicCloudField

class AmelieController(val host: CumulusCloudsBox) {
    private var preloadTask: TextureAtlasLoadTask? = null
    private var preloadCallback: Runnable? = null
    private var isEnabled = false
    private var isPlay = false
    private val cloudField: ClassicCloudField
        get() = host.field

    private val spawnTimer = RepeatTimer(1000L)
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            // Only deltas flagged all re-read the enabled flag; partial context changes are
            // ignored.
            if (((e as DeltaEvent).delta as ContextDelta).all) setEnabled(host.landscapeContext.isAmelieEnabled())
        }
    }

    private val tickSpawn = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            spawnInRandomCloud()
            scheduleNextSpawn()
        }
    }

    init {
        spawnTimer.onTick.add(tickSpawn)
        val context = host.landscapeContext
        context.onChange.add(onLandscapeContextChange)
        setEnabled(context.isAmelieEnabled())
    }

    /**
     * With no task yet, starts the load and stores the callback for its finish. While the load
     * runs, or after it failed, the request is dropped rather than queued, so only the first
     * request before the load runs.
     */
    private fun callSpawnFunction(callback: Runnable) {
        var task = preloadTask
        if (task == null) {
            preload(callback)
            return
        }
        if (task.isRunning) return
        if (task.error != null) {
            return
        }
        callback.run()
    }

    /**
     * True only for these three cloud values; any other sky state makes spawnInAll2 do nothing.
     */
    private fun isReady(): Boolean {
        val weather = host.landscapeContext.getWeather()
        val s = weather.sky.clouds.getValue()
        return Strings.isEqual(s, "partlyCloudy") || Strings.isEqual(s, "fair") || Strings.isEqual(s, "mostlyCloudy")
    }

    private fun preload(callback: Runnable) {
        if (preloadTask != null) return
        preloadCallback = callback
        val stage = checkNotNull(host.stage)
        val task = TextureAtlasLoadTask(stage.renderer as StageRenderer, ATLAS_URL, 4)
        task.onFinishCallback = onPreloadFinish
        // kept before the start: a load may finish at once, and its callback reads the task
        preloadTask = task
        task.start()
    }

    private fun scheduleNextSpawn() {
        val interval = FloatRange(0.0f, 2400.0f) // every almost 0 to 40 minutes
        // The drawn seconds are scaled to milliseconds; for example, a draw of 90.5 gives a 90500
        // ms delay.
        spawnTimer.setDelay((1000 * MathUtil.random(interval)).toLong())
        spawnTimer.start()
    }

    private fun setEnabled(value: Boolean) {
        if (isEnabled == value) return
        isEnabled = value
        updateSpawnTimer()
    }

    private fun updateSpawnTimer() {
        val playing = isEnabled && isPlay
        // Returns when the timer already matches the wanted state, so repeated calls don't restart
        // a running countdown.
        if (spawnTimer.isRunning() == playing) return
        if (playing) {
            scheduleNextSpawn()
        } else {
            spawnTimer.stop()
        }
    }

    fun dispose() {
        spawnTimer.onTick.remove(tickSpawn)
        host.landscapeContext.onChange.remove(onLandscapeContextChange)
        preloadTask?.cancel()
    }

    fun setPlay(play: Boolean) {
        if (isPlay == play) return
        isPlay = play
        updateSpawnTimer()
    }

    fun spawnInAll() {
        callSpawnFunction(spawnInAll2)
    }

    fun spawnInRandomCloud() {
        callSpawnFunction(spawnInRandomCloud2)
    }

    private val spawnInRandomCloud2: Runnable =
        Runnable { host.field.amelieClouds.spawnInRandomCloud() }

    /**
     * Spawns a surprise only if the clouds qualify and the field is playing; spawnInRandomCloud2
     * checks neither.
     */
    private val spawnInAll2: Runnable = Runnable {
        if (!isReady()) return@Runnable
        if (!cloudField.isPlay) return@Runnable
        host.field.amelieClouds.spawnSurprise()
    }

    private val onPreloadFinish: Task.Callback = object : Task.Callback {
        override fun onFinish(ev: TaskEvent) {
            val task = checkNotNull(preloadTask)
            // A cancelled or failed load leaves the atlas unset and skips the pending callback.
            if (task.isCancelled || task.error != null) return
            host.field.amelieClouds.atlas = task.getTextureAtlas()
            preloadCallback?.run()
        }
    }

    companion object {
        var ATLAS_URL = "landscape/sky/amelie_clouds"
    }
}
