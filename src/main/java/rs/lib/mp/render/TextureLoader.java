/*
 * A TextureLoadTask for one path under one renderer, adding nothing to it; TextureLoaderFactory
 * makes these.
 */
package rs.lib.mp.render;

import rs.lib.mp.display.TextureLoadTask;

/**
 * The texture load task that a TextureLoaderFactory makes for a path.
 */
public class TextureLoader extends TextureLoadTask {
    public TextureLoader(Renderer renderer, String path) {
        super(renderer, path);
    }
}
