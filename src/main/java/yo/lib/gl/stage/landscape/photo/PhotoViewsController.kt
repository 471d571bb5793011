/*
 * Builds the photo landscape's single view from the default view info and installs it on the
 * landscape; afterManifestPreload needs landscape.info set and throws otherwise. Adding the view's
 * composite preload task, when there is one, to the given task makes the landscape preload wait
 * for it.
 */
package yo.lib.gl.stage.landscape.photo

import rs.lib.mp.task.CompositeTask
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.LandscapeViewInfo

/**
 * Makes the view of a photo landscape once its manifest is loaded: the view of the manifest's
 * default view info becomes the landscape's view, and its preload joins the landscape preload.
 */
class PhotoViewsController : LandscapePart() {

    init {
        name = "photoViewsController"
    }

    fun afterManifestPreload(preloadTask: CompositeTask) {
        val info = checkNotNull(landscape.info) { "PhotoViewsController: landscape info is null" }
        val view = createView(info.defaultView)
        landscape.view = view
        view.requestCompositePreloadTask()?.let { preloadTask.add(it) }
    }

    private fun createView(viewInfo: LandscapeViewInfo): LandscapeView {
        return PhotoLandscapeView(landscape, viewInfo)
    }
}
