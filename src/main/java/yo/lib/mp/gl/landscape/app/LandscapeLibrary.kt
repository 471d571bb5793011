/*
 * Holds one process-wide LandscapeLibrary whose texture repository is assigned later.
 */
package yo.lib.mp.gl.landscape.app

import yo.lib.gl.stage.CoreTexturesRepo

/**
 * The app's landscape library: the shared textures of the app's renderer, set when its GL surface
 * is created.
 */
class LandscapeLibrary {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var coreTexturesRepo: CoreTexturesRepo

    companion object {
        private val instance = LandscapeLibrary()

        @JvmStatic
        fun getInstance(): LandscapeLibrary = instance
    }
}
