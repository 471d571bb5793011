/*
 * In doStart, the task cancels if the layer is already disposed. Otherwise it has the layer load
 * the wave data and then the ripple normal map from these asset folders, and calls done right
 * away.
 */
package yo.lib.gl.effects.water.real

import rs.lib.mp.task.Task

/**
 * Loads what a water layer draws with from the assets: the 64 frames of the geometric waves and
 * the ripple normal map that its manifest names.
 */
class WaterLayerLoadTask(private val layer: WaterLayer) : Task() {

    init {
        name = "WaterLayerLoadTask"
    }

    override fun doStart() {
        if (layer.isDisposed) {
            cancel()
            return
        }
        layer.loadGeoWavesAnimationData(GEO_WAVES_PATH)
        layer.loadRippleNormalmap(TEXTURES_PATH)
        done()
    }

    companion object {
        const val GEO_WAVES_PATH = "water/geo_waves"
        const val TEXTURES_PATH = "water/textures"
    }
}
