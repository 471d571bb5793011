/*
 * Keeps a Weather and a Moment for one location up to date from the weather cache. While the model
 * is enabled, a location change or a cache change triggers update. update reads the cache records
 * on the main thread, then posts copies back to the thread that built the model, where they are
 * applied and onChange fires. updateCount lets only the newest of overlapping updates apply, and
 * disposed drops late ones. The cache listener is always added and removed on the main thread.
 */
package yo.lib.mp.model.location.moment

import app.lib.model.weather.core.Weather
import app.lib.model.weather.core.WeatherSettings
import rs.lib.mp.astro.AstroState
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.geo.EarthPosition
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.time.Clock
import rs.lib.mp.time.Moment
import weather.cache.CacheRecord
import weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.location.Location

/**
 * The current weather and moment of a [Location], read from the weather cache (night when the
 * place's sun is below the horizon). While enabled it
 * follows the location and the cache, and [onChange] tells of each update on the thread that
 * made the model. The weather is expired when its cache record is no longer fresh.
 */
class MomentModel(val location: Location, val name: String) {
    @JvmField
    val onChange = EventDispatcher<DeltaEvent>()
    private val weather = Weather()
    private val moment = Moment()
    /**
     * The thread that built the model, or the main thread when there is none; update results are
     * always applied here.
     */
    private val owner: ThreadController = ThreadController.current() ?: ThreadController.main()
    private var enabled = false
    private var disposed = false
    /**
     * Counts update calls. A posted result applies only if no later call has started; with updates
     * 3 and 4 both in flight, only 4's result is used.
     */
    private var updateCount = 0

    private val onLocationChange = EventListener<Event> { update() }
    /**
     * Cache changes are reposted to the owner thread before updating, whereas location changes
     * call update at once.
     */
    private val onCacheChange = EventListener<Event> { owner.post { update() } }

    fun getWeather(): Weather = weather

    fun getMoment(): Moment = moment

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        if (enabled == value || disposed) return
        enabled = value
        if (value) {
            location.onChange.add(onLocationChange)
            // The enabled check skips the add when the model was disabled before this post ran, so
            // a quick enable then disable leaves no listener behind.
            ThreadController.main().post { if (enabled) WeatherSettings.getCache().getChangeSignal().add(onCacheChange) }
            update()
        } else {
            location.onChange.remove(onLocationChange)
            ThreadController.main().post { WeatherSettings.getCache().getChangeSignal().remove(onCacheChange) }
        }
    }

    /** Reads the location's current weather on the main thread and takes it over on the owner's. */
    private fun update() {
        val id = location.getId()
        val info = location.getInfo()
        // Taken before posting, so any later call raises updateCount and makes this result stale.
        val count = ++updateCount
        ThreadController.main().post {
            val copy = Weather()
            var expired = true
            // Without an id, or without a CurrentWeatherRecord, the copied weather stays empty and
            // expired stays true.
            if (id != null) {
                val request = location.model.getRequest(id, "current")
                val record = WeatherSettings.getCache().getRecord(request, false)
                if (record is CurrentWeatherRecord) {
                    copy.copyFrom(record.weather)
                    expired = !record.isValid()
                }
            }
            val forecast = if (id == null) null else WeatherSettings.getCache()
                .getRecord(location.model.getRequest(id, "forecast"), false) as? weather.cache.ForecastWeatherRecord
            // Copied on the main thread, so the owner thread works on its own list and not the
            // cache record's.
            val intervals = forecast?.intervals?.let { ArrayList(it) }
            // Only a location with server info gets a position; without one, setNight is never
            // called below.
            val position = info?.takeIf { it.hasServerInfo() }?.serverInfo?.getLocationDescriptor()
                ?.let { EarthPosition(it.latitude, it.longitude) }
            owner.post {
                // Drops results that arrive after dispose and results of an update that a newer
                // call has replaced.
                if (disposed || count != updateCount) return@post
                weather.copyFrom(copy)
                // With no forecast record this passes null, which clears the forecast and marks it
                // not loaded.
                location.weather.forecast.set(intervals)
                weather.isExpired = expired
                moment.setTimeMs(Clock.currentGmt())
                // night at the place when its sun is below the horizon now
                if (position != null) {
                    val astro = AstroState()
                    astro.update(moment.getTimeMs(), position)
                    weather.setNight(astro.sun.position.elevation < 0)
                }
                onChange.dispatch(DeltaEvent(Event.CHANGE, this))
            }
        }
    }

    /**
     * setEnabled(false) must run before disposed is set, because setEnabled returns at once for a
     * disposed model and the listeners would then stay attached.
     */
    fun dispose() {
        setEnabled(false)
        disposed = true
        onChange.removeAll()
    }
}
