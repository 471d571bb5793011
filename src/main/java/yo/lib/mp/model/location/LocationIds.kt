/*
 * Converts between bare server ids and the "gn:"-prefixed form used as model keys. Normalization
 * is idempotent, and ids starting with "#" (such as "#home") are left untouched.
 */
package yo.lib.mp.model.location

/**
 * Location ids: the server's bare GeoNames id ("2640729") and the normalized form that the
 * model keys on ("gn:2640729").
 */
object LocationIds {
    private const val PREFIX = "gn:"

    @JvmStatic
    fun normalizeId(id: String): String {
        if (id.startsWith(PREFIX) || id.startsWith("#")) {
            return id
        }
        return PREFIX + id
    }

    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? {
        return if (id == null) null else normalizeId(id)
    }

    /** The number of an id ("gn:2640729" gives 2640729); Clock.UNSET when it has none. */
    @JvmStatic
    fun toLong(id: String?): Long = id?.let { denormalizeId(it).toLongOrNull() } ?: rs.lib.mp.time.Clock.UNSET

    @JvmStatic
    fun denormalizeId(id: String): String {
        // Strips only a leading prefix: "gn:123" gives "123", while "#home" and "123" come back
        // unchanged.
        return if (id.startsWith(PREFIX)) id.substring(PREFIX.length) else id
    }

    @JvmStatic
    fun cleanId(id: String): String = denormalizeId(id)

    /** The id as shown to the user: the server's bare id. */
    @JvmStatic
    fun formatId(id: String): String = denormalizeId(id)

    /** The part of cache keys and file names that names the location: its normalized id. */
    @JvmStatic
    fun toKeyPart(id: String): String = normalizeId(id).replace('/', '_')
}
