/*
 * Maps the "#random" id to the random controller's current landscape and passes every other id
 * through unchanged.
 */
package yo.host

/** Resolves the symbolic landscape ids the app keeps ("#random": today's random landscape). */
class Landscapes(private val host: HostApp) {
    fun resolveId(id: String): String {
        if (id == RANDOM_ID) return host.getLandscapeHost2().randomController.getCurrentId()
        return id
    }

    companion object {
        const val RANDOM_ID = "#random"
    }
}
