/*
 * A single process-wide holder of the UI DisplayRoot: the loader sets root, and uiAtlas and
 * alroVio read through it, staying null until then.
 */
package yo.lib.gl.ui

import rs.lib.mp.display.TextureAtlas
import rs.lib.mp.ui.DisplayRoot

/**
 * The app's GL UI library, loaded once the GL surface exists (see DpiUiResourceTask): the UI
 * atlas, and sprites of its named regions.
 */
class UiAssets {
    /** Null until the UI atlas is loaded. */
    var root: DisplayRoot? = null

    val uiAtlas: TextureAtlas?
        get() = root?.atlas

    /** The UI symbols library: the same as [root]. */
    val alroVio: DisplayRoot?
        get() = root

    companion object {
        /**
         * Created eagerly with the companion; get and getInstance return this same object.
         */
        private val instance = UiAssets()

        @JvmStatic
        fun get(): UiAssets = instance

        fun getInstance(): UiAssets = instance
    }
}
