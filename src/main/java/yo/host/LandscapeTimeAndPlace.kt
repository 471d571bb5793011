/*
 * Feeds a landscape context the selected location, its clock offset, the present time and the
 * cached weather. Changes to the selection, the location infos or the weather cache go through
 * post, which runs a full update with weather on the renderer's thread, or at once when there is
 * no renderer. The ticker only moves the time on, at most once a minute since the last update.
 * dispose removes every listener that start added.
 */
package yo.host

import app.weather.thunder.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.geo.EarthPosition
import rs.lib.mp.time.Clock
import app.lib.model.weather.core.WeatherSettings
import weather.cache.CurrentWeatherRecord
import weather.cache.ForecastWeatherRecord
import yo.lib.mp.model.location.LocationInfos
import yo.lib.mp.model.location.LocationModel

/**
 * Keeps a landscape context at the selected location (the home when none is selected), at the
 * present time and in the location's current weather (from the weather cache): set at start, again
 * when the selection, the home, a location's info or the cached weather changes, and the time moved
 * on once a minute while the landscape runs. The context is changed on its renderer's thread.
 */
class LandscapeTimeAndPlace(private val context: LandscapeContext, private val model: LocationModel) {
    private var lastUpdateMs = 0L
    private var disposed = false

    private val onLocationChange = EventListener<Event> { post() }

    private val onTick = EventListener<Event> {
        // The check uses the time of the last update of either kind, so a full update also delays
        // the next time-only one.
        if (Clock.currentGmt() - lastUpdateMs >= MINUTE_MS) update(false)
    }

    fun start() {
        model.onChange.add(onLocationChange)
        LocationInfos.getOnChange().add(onLocationChange)
        WeatherSettings.getCache().getChangeSignal().add(onLocationChange)
        context.ticker.onTick.add(onTick)
        post()
    }

    private fun post() {
        val thread = context.renderer?.threadController()
        // Without a renderer there is no thread to post to, so the update runs on the caller's
        // thread.
        if (thread == null) update(true) else thread.post { update(true) }
    }

    private fun update(withWeather: Boolean) {
        // A post queued before dispose can still run afterwards, and this guard drops it.
        if (disposed || context.isDisposed) return
        val id = model.getSelectedId()
        // A selected id that has no info leaves the context unchanged.
        val info = LocationInfos.get(id) ?: return
        val d = info.locationDescriptor
        val location = context.getLocation()
        location.select(id)
        // The offset is in milliseconds, and dividing by 3,600,000 gives hours, so 19,800,000
        // becomes 5.5.
        context.moment.setTimeZone(info.getTimeOffset() / 3_600_000f)
        lastUpdateMs = Clock.currentGmt()
        if (withWeather) {
            val cache = WeatherSettings.getCache()
            val forecast = cache.getRecord(model.getRequest(id, "forecast"), false) as? ForecastWeatherRecord
            // A missing record, or one that carries an error, sets null.
            location.weather.forecast.set(forecast?.takeIf { it.error == null }?.intervals)
            val record = cache.getRecord(model.getRequest(id, "current"), false) as? CurrentWeatherRecord
            location.weather.current.set(record?.takeIf { it.error == null }?.weather)
        }
        context.setTimeAndPlace(lastUpdateMs, EarthPosition(d.latitude, d.longitude))
        // Time-only updates stop here and leave the context's weather as it was.
        if (!withWeather) return
        val current = location.weather.current
        if (current.isLoaded()) context.setWeather(current.weather)
    }

    fun dispose() {
        disposed = true
        model.onChange.remove(onLocationChange)
        LocationInfos.getOnChange().remove(onLocationChange)
        WeatherSettings.getCache().getChangeSignal().remove(onLocationChange)
        context.ticker.onTick.remove(onTick)
    }

    companion object {
        private const val MINUTE_MS = 60_000L
    }
}
