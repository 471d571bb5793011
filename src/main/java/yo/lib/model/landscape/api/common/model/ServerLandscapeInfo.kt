/*
 * Holds a landscape id with its raw server JSON; toString prints both, the whole JSON included.
 */
package yo.lib.model.landscape.api.common.model

import kotlinx.serialization.json.JsonObject

/**
 * What the landscape server says about a landscape, as its JSON node.
 */
class ServerLandscapeInfo(val id: String, val json: JsonObject) {
    override fun toString(): String = "ServerLandscapeInfo(id=$id, json=$json)"
}
