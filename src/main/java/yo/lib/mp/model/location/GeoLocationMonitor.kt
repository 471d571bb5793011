/*
 * Wraps the platform LocationManager in a reference-counted subscription. The first start() reads
 * the last known fix of each available provider (GPS, then network), keeps the newest one by time,
 * and subscribes to updates on the main looper. The last stop() unsubscribes. Each update replaces
 * location and then dispatches a "change" event, so listeners read location after the event.
 */
package yo.lib.mp.model.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * Follows the device's position through the platform's location service while started: the
 * last known fix and each new one are kept in [location] and announced through [onChange].
 * Starts and stops are counted, so nested users share one subscription.
 */
class GeoLocationMonitor {
    @JvmField
    val onChange = EventDispatcher<Event>()

    /** The latest fix, null until one is known. */
    var location: Location? = null
        private set

    /** Shortest time between updates asked of the service, ms. */
    var minTime = 1000L

    /**
     * Counts the outstanding start() calls. Only the step from 0 to 1 subscribes, and only the
     * step from 1 to 0 unsubscribes.
     */
    private var startCount = 0

    private val listener = object : LocationListener {
        // Runs on the main looper, because the updates are requested with Looper.getMainLooper().
        override fun onLocationChanged(value: Location) {
            Log2.log("GeoLocationMonitor", "fix " + value.latitude + ", " + value.longitude)
            location = value
            onChange.dispatch(Event("change"))
        }

        @Deprecated("platform")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    /**
     * Looked up again on each access through the process context, so no manager reference is held
     * between start and stop.
     */
    private val manager: LocationManager
        get() = ContextHolder.getContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    val isStarted: Boolean
        get() = startCount > 0

    @SuppressLint("MissingPermission")
    fun start() {
        startCount++
        if (startCount > 1) return
        val m = manager
        try {
            for (provider in PROVIDERS) {
                if (!m.allProviders.contains(provider)) continue
                val last = m.getLastKnownLocation(provider)
                // Keeps the newest fix. With a GPS fix at time 1000 and a network fix at time
                // 1200, the network fix wins.
                if (last != null && (location == null || last.time > location!!.time)) {
                    location = last
                }
                // minTime is read only here, so a change made while started takes effect only
                // after a full stop and a new first start. A minimum distance of 0 applies no
                // distance filter.
                m.requestLocationUpdates(provider, minTime, 0f, listener, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            // without the permission there are no fixes; the users time out
            Log2.warn("GeoLocationMonitor: " + e.message)
        }
    }

    fun stop() {
        // An unmatched stop() is ignored, so the count never goes negative.
        if (startCount == 0) return
        startCount--
        if (startCount > 0) return
        manager.removeUpdates(listener)
    }

    companion object {
        private val PROVIDERS = arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
