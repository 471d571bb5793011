/*
 * Lets a renderer redirect drawing: bind, optionally clearing, before drawing, then unbind after.
 */
package rs.lib.mp.display;

/**
 * Something a renderer can draw into instead of the screen (an offscreen frame buffer).
 */
public interface RenderTarget {
    void bind(boolean clear);

    void unbind();
}
