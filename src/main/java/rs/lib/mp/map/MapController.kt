/*
 * Defines what a platform map must offer screens. A subclass creates the fragment and loads the
 * map, then dispatches onMapReady; after that, markers, camera moves and styles apply. Camera
 * state comes back as a CameraPosition, and each controller holds one UISettings.
 */
package rs.lib.mp.map

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.geo.LatLng

/**
 * A map shown in a screen: its fragment, camera, style and markers. [onMapReady] tells (true)
 * when the map can take markers, after [loadMapAsync].
 */
abstract class MapController {
    /**
     * A payload of true means the map loaded and can take markers.
     */
    val onMapReady = EventDispatcher<Boolean>()

    /** Where the camera looks and how close. */
    class CameraPosition(val target: LatLng, private val zoom: Float) {
        fun getZoom(): Float = zoom
    }

    /** The map's own controls. */
    class UISettings {
        /**
         * Starts false; only setZoomControlsEnabled changes it, and subclasses read it.
         */
        var isZoomControlsEnabled = false
            private set

        fun setZoomControlsEnabled(enabled: Boolean) {
            isZoomControlsEnabled = enabled
        }
    }

    /**
     * One instance per controller, so changes made through getUISettings persist.
     */
    private val uiSettings = UISettings()

    fun getUISettings(): UISettings = uiSettings

    /** Puts the map's fragment into the container view. */
    abstract fun createMapFragment(containerId: Int)

    abstract fun loadMapAsync()

    /**
     * Does nothing by default; subclasses override it to follow the screen's start.
     */
    open fun onStart() {
    }

    abstract fun isMapServiceAvailable(): Boolean

    abstract fun showErrorDialog()

    abstract fun getCameraPosition(): CameraPosition

    abstract fun moveCamera(target: LatLng, zoom: Float, animate: Boolean)

    /** A style from a raw JSON resource (the night look). */
    abstract fun loadStyle(rawResId: Int)

    abstract fun setOnMapClickListener(listener: (LatLng) -> Unit)

    /** The listener answers whether it took the click. */
    abstract fun setOnMarkerClickListener(listener: (Marker) -> Boolean)

    /**
     * Null when no marker was added, so callers must check.
     */
    abstract fun addMarkerFromBitmap(options: MarkerOptions): Marker?

    abstract fun addMarkerFromResource(options: MarkerOptions): Marker?
}
