package yo.lib.gl.stage.landscape

import android.net.Uri
import app.weather.thunder.LandscapeContext
import yo.lib.gl.stage.landscape.photo.PhotoLandscape

/**
 * Makes the task that loads the landscape of an id: the info in the collection gets the builder
 * of the landscape class for that id (the sky-only landscape for its id, a photo landscape for
 * file, assets, content and server ids), and a class load task builds and preloads it.
 */
object LandscapeLoadTaskFactory {

    @JvmStatic
    fun build(context: LandscapeContext, landscapeId: String): LandscapeLoadTask {
        val info = LandscapeInfoCollection.get(landscapeId) ?: LandscapeInfo(landscapeId).also {
            if (landscapeId == SkyLandscape.ID) {
                it.manifest = LandscapeManifest().apply { name = "Sky" }
            }
            LandscapeInfoCollection.put(it)
        }
        if (info.landscapeBuilder == null) {
            info.landscapeBuilder = findBuilder(landscapeId)
        }
        return LandscapeClassLoadTask(context, landscapeId)
    }

    /** The landscape class for an id. */
    @JvmStatic
    fun findBuilder(landscapeId: String): () -> Landscape {
        if (landscapeId == SkyLandscape.ID) return { SkyLandscape() }
        return { PhotoLandscape(Uri.parse(landscapeId)) }
    }
}
