/*
 * An Event carrying a change description, with the type "change" unless another is given.
 */
package rs.lib.mp.event

/**
 * Change notification: [delta] describes what changed (a model-specific delta object).
 * [data] carries the same object for listeners that read it under that name.
 */
open class DeltaEvent @JvmOverloads constructor(type: String = "change", delta: Any? = null) : Event(type) {

    @JvmField
    var delta: Any? = delta

    /**
     * data is copied once here, so assigning delta later leaves data unchanged.
     */
    init {
        data = delta
    }
}
