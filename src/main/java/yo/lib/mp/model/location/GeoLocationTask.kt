/*
 * Turns the device's position into a LocationInfo in two steps: it waits for a monitor fix, then
 * runs a LocationServerTask on a URL built from that fix. onFixReady is the single join point,
 * reached either at once from doStart or later from the monitor's change event. release() detaches
 * the listener and the timeout on both cancel and finish. The task never starts or stops the
 * monitor itself.
 */
package yo.lib.mp.model.location

import app.lib.model.weather.server.UrlConfig
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import java.util.Locale

/**
 * Finds the location of the device: waits for a fix from the [monitor] (the last known one
 * counts), then asks the location server for the place at that point. An [interactive] search
 * (the user waits for it) gives up after [TIMEOUT_MS] without a fix.
 */
class GeoLocationTask(private val monitor: GeoLocationMonitor) : Task() {
    var interactive = false

    /** Shortest time between the fixes asked for, ms. */
    var minTime = 1000L

    var locationInfo: LocationInfo? = null
        private set

    private var serverTask: LocationServerTask? = null

    private val onFix = EventListener<Event> { onFixReady() }

    /**
     * Posted only for interactive runs; a non-interactive task waits for a fix with no time limit.
     */
    private val timeout = Runnable {
        if (!isFinished) errorFinish(RsError("geoLocationTimeout", "Location not detected", "no fix"))
    }

    override fun doStart() {
        monitor.minTime = minTime
        if (monitor.location != null) {
            onFixReady()
            return
        }
        monitor.onChange.add(onFix)
        if (interactive) {
            getThreadController().postDelayed(timeout, TIMEOUT_MS)
        }
    }

    private fun onFixReady() {
        // Stops a second fix event from starting another server request, and ignores events that
        // arrive after the task has finished.
        if (serverTask != null || isFinished) return
        val fix = monitor.location ?: return
        monitor.onChange.remove(onFix)
        getThreadController().removeCallbacks(timeout)
        // Coordinates are sent with four decimals in US locale, so the separator is always a dot;
        // for example 51.75222 becomes 51.7522.
        val url = UrlConfig.getLocationServerBaseUrl() + "/location?lat=" + format(fix.latitude) + "&lon=" + format(fix.longitude)
        val task = LocationServerTask(url)
        serverTask = task
        task.onFinishSignal.add {
            // Ignores a server result that arrives after the task was cancelled or timed out.
            if (isFinished) return@add
            if (task.isSuccess) {
                locationInfo = task.getLocationInfo()
                done()
            } else {
                errorFinish(task.error)
            }
        }
        task.start()
    }

    override fun doCancel() {
        release()
        serverTask?.cancel()
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        release()
    }

    private fun release() {
        monitor.onChange.remove(onFix)
        getThreadController().removeCallbacks(timeout)
    }

    private fun format(v: Double): String = String.format(Locale.US, "%.4f", v)

    companion object {
        const val TIMEOUT_MS = 30_000L
    }
}
