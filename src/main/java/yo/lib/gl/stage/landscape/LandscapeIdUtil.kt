/*
 * Maps a landscape id to its store id according to its kind. The remote check runs before the
 * native one.
 */
package yo.lib.gl.stage.landscape

import yo.lib.gl.stage.landscape.photo.PhotoLandscape

/** Landscape ids and the ids the landscape store files them under. */
object LandscapeIdUtil {
    /**
     * The store id: a server landscape's short id ("2469" of ".../l/2469"), a bundled one's name
     * ("sky" of "com.example.sky"), else the id itself.
     */
    @JvmStatic
    fun toStoreId(landscapeId: String): String {
        if (LandscapeInfo.isRemote(landscapeId)) return PhotoLandscape.parseShortId(landscapeId)
        // Example: "a.b.sky" gives "sky". A native id without a dot stays whole, because
        // substringAfterLast returns its input when there is no dot.
        if (LandscapeInfo.isNative(landscapeId)) return landscapeId.substringAfterLast('.')
        return landscapeId
    }
}
