/*
 * Builds a TextureLoader for a renderer and a path, through a companion function that needs no
 * factory instance.
 */
package rs.lib.mp.render

/**
 * Makes texture loaders.
 */
class TextureLoaderFactory {
    companion object {
        fun create(renderer: Renderer, path: String): TextureLoader = TextureLoader(renderer, path)
    }
}
