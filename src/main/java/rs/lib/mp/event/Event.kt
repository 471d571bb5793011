/*
 * A base event with a mutable type, a consumed flag and an optional payload, plus the shared type
 * names.
 */
package rs.lib.mp.event

/**
 * Base payload of every dispatcher in the framework. A listener may mark it [consumed]
 * so that later listeners and the sender can tell it was handled.
 */
open class Event(@JvmField var type: String) {

    @JvmField
    var consumed = false

    /** Optional payload that some senders attach. */
    @JvmField
    var data: Any? = null

    override fun toString(): String = "Event(type=$type)"

    /**
     * change() and changeType() return the same "change" string that DeltaEvent uses as its
     * default type.
     */
    companion object {
        const val DEFAULT_TYPE = "event"
        const val CHANGE = "change"

        @JvmStatic
        fun changeType(): String = CHANGE

        @JvmStatic
        fun change(): String = CHANGE

        @JvmStatic
        fun defaultType(): String = DEFAULT_TYPE
    }
}
