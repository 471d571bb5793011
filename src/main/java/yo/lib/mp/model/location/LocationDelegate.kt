package yo.lib.mp.model.location

import java.io.File

/**
 * What the location model needs from its host platform.
 */
interface LocationDelegate {
    /** The folder where the model keeps its locations file. */
    fun getStorageDir(): File
}
