package yo.host.ui.landscape.cache

/**
 * The cache that the imported-landscapes repository holds for its cards; nothing reads it yet.
 */
class LandscapeCache
