/*
 * Tracks the textures registered for one renderer, a GPU memory figure that other code sets, and a
 * frame counter that startFrame advances. Textures enter through register and leave through
 * unregister or dispose, while invalidate only zeroes the memory figure and leaves the list as it
 * is. resetState puts the GL pipeline back to fixed defaults and, like every GLES20 call, needs
 * the renderer's GL thread with its context current.
 */
package rs.lib.mp.render;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.display.DefaultState;
import rs.lib.mp.gl.BaseTexture;

/**
 * Keeps the GL resources (textures) of one renderer and the GPU memory they use.
 */
public class ResourceManager implements DefaultState {
    private final Renderer renderer;
    private final List<BaseTexture> textures = new ArrayList<>();
    private int usedGpuMemory;
    private int frameCount;
    /** Set when the renderer's surface goes away for good. */
    public boolean isFinished;

    public ResourceManager(Renderer renderer) {
        this.renderer = renderer;
    }

    /** The renderer's thread, where GL objects are made. */
    public final rs.lib.mp.thread.ThreadController getGlThread() {
        return getRenderer().getThreadController();
    }

    public final Renderer getRenderer() {
        return renderer;
    }

    /**
     * The live list is returned, so changes made through it are the ones this manager sees.
     */
    public final List<BaseTexture> getTextures() {
        return textures;
    }

    /**
     * contains goes by equals, so a texture already present is not added a second time.
     */
    public final void register(BaseTexture texture) {
        if (!textures.contains(texture)) {
            textures.add(texture);
        }
    }

    public final void unregister(BaseTexture texture) {
        textures.remove(texture);
    }

    public final int getUsedGpuMemory() {
        return usedGpuMemory;
    }

    public final void setUsedGpuMemory(int value) {
        usedGpuMemory = value;
    }

    /** Bytes of GPU memory held by the registered textures. */
    public final long getUsedMemory() {
        return usedGpuMemory;
    }

    public final int getFrameCount() {
        return frameCount;
    }

    /**
     * Forgets the GPU side of every texture (after the GL context was lost): nothing is held on
     * the GPU any more.
     */
    public void invalidate(int reason) {
        usedGpuMemory = 0;
    }

    /** Back to the default GL state: no texture bound, no program, premultiplied blending. */
    @Override
    public void resetState() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    public void startFrame() {
        // Each call adds one, so the count is the number of startFrame calls since construction.
        frameCount++;
    }

    /** Disposes every texture. */
    public void dispose() {
        // Walking from the end and checking the index against the current size keeps the loop in
        // range if disposing a texture shrinks the list.
        for (int i = textures.size() - 1; i >= 0; i--) {
            if (i < textures.size()) {
                textures.get(i).dispose();
            }
        }
        // clear empties the list even of entries that dispose left in place.
        textures.clear();
    }
}
