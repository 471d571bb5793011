/*
 * An exception that carries a kind id and a detail for the log besides its user message. toString
 * prints the details only when they are present. The copy constructor carries id, message and
 * details, while internalMessage and userMessage start out null in the copy.
 */
package rs.lib.mp

/**
 * An error that a task or model finishes with: [id] is a kind ("error", "timeout",
 * "noConnection"...), [message] is for the user, [details] for the log.
 */
open class RsError @JvmOverloads constructor(
    val id: String,
    message: String?,
    val details: String? = null
) : Exception(message) {

    /** Technical detail shown on request, e.g. a store response code. */
    var internalMessage: String? = null

    /** A code for the user's message that a server answered with (e.g. "sky_not_found"). */
    var userMessage: String? = null

    /** A copy of [other]. */
    constructor(other: RsError) : this(other.id, other.message, other.details)

    override fun toString(): String =
        "RsError(id=$id, message=$message" + (if (details != null) ", details=$details" else "") + ")"
}
