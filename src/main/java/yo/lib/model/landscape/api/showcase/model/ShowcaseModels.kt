/*
 * Parses the landscape server's showcase JSON into models and joins them with the user's local
 * state. ServerShowcaseModel.fromJson hands each group to ServerGroupModel.fromJson, which hands
 * each landscape to ShowcaseLandscapeModel.fromJson, so one bad entry anywhere fails the whole
 * parse. GroupModel pairs a server group with its LocalGroupModel. ShowcaseModel keeps the latest
 * list of these pairs, and set() replaces it whole.
 */
package yo.lib.model.landscape.api.showcase.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import yo.lib.gl.stage.landscape.LandscapeServer

/** One landscape of a showcase group as the landscape server lists it; [id] is its full id. */
class ShowcaseLandscapeModel(
    @JvmField val id: String,
    val name: String,
    val downloads: Int,
    private val views: List<String>,
    private val premium: Boolean?
) {
    /**
     * Compares whole view ids; a landscape listed without a views array has no views.
     */
    fun hasView(viewId: String): Boolean = views.contains(viewId)

    /** Its own premium mark; null: as its group. */
    fun isPremium(): Boolean? = premium

    companion object {
        fun fromJson(json: JsonObject): ShowcaseLandscapeModel {
            // The id is required: a missing key throws NullPointerException here. Example:
            // {"id":"x"} gives the name x, 0 downloads, no views and a null premium.
            val shortId = json["id"]!!.jsonPrimitive.content
            val views = (json["views"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
            return ShowcaseLandscapeModel(
                LandscapeServer.getLandscapeKey(shortId),
                json["name"]?.jsonPrimitive?.contentOrNull ?: shortId,
                json["downloads"]?.jsonPrimitive?.intOrNull ?: 0,
                views,
                json["premium"]?.jsonPrimitive?.booleanOrNull
            )
        }
    }
}

/** A showcase group as the server lists it. */
class ServerGroupModel(
    val id: Int,
    @JvmField val name: String,
    @JvmField val landscapes: List<ShowcaseLandscapeModel>,
    private val premium: Boolean
) {
    fun isPremium(): Boolean = premium

    companion object {
        fun fromJson(json: JsonObject): ServerGroupModel = ServerGroupModel(
            json["id"]!!.jsonPrimitive.intOrNull ?: throw IllegalArgumentException("group id"),
            json["name"]?.jsonPrimitive?.contentOrNull ?: "",
            (json["landscapes"] as? JsonArray)?.map { ShowcaseLandscapeModel.fromJson(it as JsonObject) } ?: emptyList(),
            json["premium"]?.jsonPrimitive?.booleanOrNull ?: false
        )
    }
}

/** The user's side of a group: when it first came, whether it is still new, and told about. */
class LocalGroupModel(private val timestamp: Long, @JvmField var isNew: Boolean, @JvmField var isNotified: Boolean) {
    fun getTimestamp(): Long = timestamp
}

/**
 * groupId is passed in separately from serverModel.id.
 */
class GroupModel(val groupId: Int, val serverModel: ServerGroupModel, val localModel: LocalGroupModel)

/** The showcase document of the server: its version, its groups. */
class ServerShowcaseModel(val version: String?, val totalGroupCount: Int, val groups: List<ServerGroupModel>) {
    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseModel {
            // A top-level value that is not an object is rejected; a missing groups array gives no
            // groups.
            val obj = json as? JsonObject ?: throw IllegalArgumentException("showcase is not an object")
            val groups = (obj["groups"] as? JsonArray)?.map { ServerGroupModel.fromJson(it as JsonObject) } ?: emptyList()
            return ServerShowcaseModel(
                obj["version"]?.jsonPrimitive?.contentOrNull,
                obj["totalGroupCount"]?.jsonPrimitive?.intOrNull ?: groups.size,
                groups
            )
        }
    }
}

/** The showcase as the app knows it: the server's groups joined with the user's state of each. */
class ShowcaseModel {
    /**
     * The fields are volatile, so a set() on one thread is seen by readers on other threads.
     */
    @Volatile
    private var groups: List<GroupModel> = emptyList()
    @Volatile
    private var serverModel = ServerShowcaseModel(null, 0, emptyList())
    @Volatile
    private var loaded = false

    fun isLoaded(): Boolean = loaded

    fun getGroups(): List<GroupModel> = groups

    fun getServerModel(): ServerShowcaseModel = serverModel

    /**
     * loaded is written last. A thread that sees isLoaded() true therefore also sees the server
     * model and groups written before it.
     */
    fun set(server: ServerShowcaseModel, groups: List<GroupModel>) {
        this.serverModel = server
        this.groups = groups
        loaded = true
    }
}
