/*
 * Exposes landscape id normalisation and a process-wide query string for location requests.
 * normalizeId throws if LandscapeInfo.normalizeId returns null. queryParams stays null until
 * setQueryParams is called.
 */
package shared.lib.app.model.landscape

import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * Ids of the landscapes that locations name, and the query the location server gets with every
 * request.
 */
object LocationIdUtil {
    /** Appended to every location server request ("client=android&build=..."). */
    @JvmStatic
    var queryParams: String? = null
        private set

    @JvmStatic
    fun normalizeId(landscapeId: String): String = LandscapeInfo.normalizeId(landscapeId)!!

    @JvmStatic
    fun setQueryParams(query: String) {
        queryParams = query
    }
}
