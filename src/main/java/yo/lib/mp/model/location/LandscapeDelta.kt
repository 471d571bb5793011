/*
 * Mutable per-landscape flags that LocationCache.requestLandscape creates once for each landscape
 * id; both flags start false.
 */
package yo.lib.mp.model.location

/**
 * A landscape of a changed location: new to it, or to be downloaded again.
 */
class LandscapeDelta(private val id: String) {
    private var isNew = false
    private var isReloadPending = false

    fun getId(): String = id

    fun isNew(): Boolean = isNew

    fun setNew(value: Boolean) {
        isNew = value
    }

    fun isReloadPending(): Boolean = isReloadPending

    fun setReloadPending(value: Boolean) {
        isReloadPending = value
    }
}
