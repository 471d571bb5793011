/*
 * Caches compiled shader programs by asset path and macro set, with a user count. load() creates
 * the program on the first request for a key and counts every request. release() lowers the count
 * and deletes the program only when the count reaches zero and deletion was asked for. The other
 * load and release names all route to these two.
 */
package rs.lib.mp.gl.shader

import android.content.Context
import rs.lib.mp.gl.StageRenderer

/**
 * The shader cache of a renderer: one compiled ShaderProgram per asset path and macro set,
 * shared by its users and counted, so that the last release deletes it.
 */
class TextureRegistry {
    private class Entry(val program: ShaderProgram) {
        var users = 0
    }

    private val entries = HashMap<String, Entry>()

    /**
     * Macros are sorted so their order does not matter: path "a" with {B, A} and with {A, B} both
     * give "a|A,B".
     */
    private fun keyOf(path: String, macros: Set<String>): String = path + "|" + macros.sorted().joinToString(",")

    /** The program for the asset and macros, compiled on first use. */
    fun load(context: Context, renderer: StageRenderer, path: String, macros: Set<String>): ShaderProgram {
        val key = keyOf(path, macros)
        val entry = entries.getOrPut(key) { Entry(ShaderProgram(context, renderer, path, macros)) }
        entry.users++
        return entry.program
    }

    /** Gives a program back; with [delete], it is deleted once no user is left. */
    fun release(program: ShaderProgram?, delete: Boolean) {
        if (program == null) return
        val key = keyOf(program.filePath, program.macros)
        val entry = entries[key] ?: return
        // A program that is not the one cached under its key is ignored, and the count is left
        // alone.
        if (entry.program !== program) return
        entry.users--
        if (entry.users <= 0 && delete) {
            entries.remove(key)
            program.release()
        }
    }

    fun loadShader(context: Context, renderer: StageRenderer, path: String, macros: Set<String>): ShaderProgram =
        load(context, renderer, path, macros)

    fun createShaderProgram(context: Context, renderer: StageRenderer, path: String, macros: Set<String>): ShaderProgram =
        load(context, renderer, path, macros)

    fun release(program: ShaderProgram?) = release(program, true)

    fun releaseShader(program: ShaderProgram?) = release(program, true)

    fun size(): Int = entries.size

    /** Forgets every program (their GL objects went with the lost context, or are released). */
    fun clear() {
        // Nothing is released here; the entries and their counts are simply forgotten.
        entries.clear()
    }
}
