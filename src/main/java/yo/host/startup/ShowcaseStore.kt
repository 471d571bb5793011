/*
 * Keeps the showcase JSON in one file in the app's files folder. save overwrites the file whole,
 * and readVersion parses it back and takes its top-level "version" through versionOf.
 */
package yo.host.startup

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import yo.lib.gl.stage.landscape.LandscapeServer
import rs.lib.mp.ContextHolder
import java.io.File

/**
 * The showcase (the landscapes the organizer presents) as last downloaded from the landscape server,
 * kept in a file; its "version" tells whether a newer one is out.
 */
object ShowcaseStore {
    val file: File
        get() = File(ContextHolder.getContext().filesDir, "showcase.json")

    /** The showcase listing of the landscape server. */
    fun getUrl(): String = LandscapeServer.getBaseUrl() + "/api/showcase"

    fun readVersion(): String? {
        val f = file
        if (!f.exists()) return null
        // Malformed file content makes the parser throw instead of returning null.
        return versionOf(Json.parseToJsonElement(f.readText()))
    }

    /**
     * Null unless json is an object whose "version" is a non-null primitive. {"version":"3"} and
     * {"version":3} both give "3", and {"version":null} gives null.
     */
    fun versionOf(json: JsonElement?): String? = ((json as? JsonObject)?.get("version") as? JsonPrimitive)?.contentOrNull

    fun save(json: JsonElement) {
        file.writeText(json.toString())
    }
}
