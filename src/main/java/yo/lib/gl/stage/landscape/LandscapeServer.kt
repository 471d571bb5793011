/*
 * Builds every server url from getBaseUrl(), which reads the system property on each call.
 * Changing the property therefore affects every later url. Local copies sit under the app's files
 * dir, in one folder per short id.
 */
package yo.lib.gl.stage.landscape

import java.io.File
import rs.lib.mp.ContextHolder
import yo.lib.gl.stage.landscape.server.LocalLandscapeServer

/**
 * Where remote landscapes live: their files on the landscape file server
 * (`<server>/l/<shortId>/<file>`) and their local copies (`<files dir>/landscapes/<shortId>`).
 *
 * The server address comes from the system property `landscape.server.url`: "local" (the default)
 * starts the local landscape server stand-in, anything else is used as the address itself.
 */
object LandscapeServer {

    @JvmStatic
    fun getBaseUrl(): String {
        val setting = System.getProperty("landscape.server.url") ?: "local"
        // Trailing slashes are trimmed from an explicit address so the joined paths never contain
        // a double slash. The "local" setting starts the local server and uses its url.
        return if (setting == "local") LocalLandscapeServer.start().url else setting.trimEnd('/')
    }

    /** The id of a remote landscape with this short id. */
    @JvmStatic
    fun getLandscapeUrl(shortId: String): String = "${getBaseUrl()}/l/$shortId"

    @JvmStatic
    fun getFileUrl(shortId: String, fileName: String): String = "${getLandscapeUrl(shortId)}/$fileName"

    /**
     * Gives exactly the same url as getFileUrl.
     */
    @JvmStatic
    fun getLandscapeFileUrl(shortId: String, fileName: String): String = getFileUrl(shortId, fileName)

    /**
     * Example: short id "2469" maps to <filesDir>/landscapes/2469. The folder is not created here.
     */
    @JvmStatic
    fun getLandscapeDirPath(shortId: String): String =
        File(File(ContextHolder.getContext().filesDir, "landscapes"), shortId).absolutePath

    @JvmStatic
    fun getLandscapeDir(shortId: String): String = getLandscapeDirPath(shortId)

    /** The full id of a server landscape given by its short id or its full id. */
    @JvmStatic
    fun getLandscapeKey(id: String): String = if (LandscapeInfo.isRemote(id)) id else getLandscapeUrl(id)

    /** The thumbnail of a server landscape given by its short id or its full id. */
    @JvmStatic
    fun getLandscapeThumbnail(id: String): String = getLandscapeKey(id) + "/thumb.jpg"

    /** The short id a landscape is filed under on the server (see [LandscapeIdUtil.toStoreId]). */
    @JvmStatic
    fun toShortId(landscapeId: String): String = LandscapeIdUtil.toStoreId(landscapeId)
}
