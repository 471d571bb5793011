/*
 * Collects one delta per landscape id in insertion order. Putting the same id again replaces its
 * delta but keeps that id's first position.
 */
package yo.lib.gl.stage.landscape

/**
 * The landscape infos changed since the collection last dispatched, by landscape id.
 */
class LandscapeInfoCollectionDelta {
    private val deltas = LinkedHashMap<String, LandscapeInfoDelta>()

    fun put(landscapeId: String, delta: LandscapeInfoDelta) {
        deltas[landscapeId] = delta
    }

    fun getDeltas(): Map<String, LandscapeInfoDelta> = deltas

    override fun toString(): String = "LandscapeInfoCollectionDelta(" + deltas.keys + ")"
}
