/*
 * Wraps a GL frame buffer object as a render target. The constructor generates the GL name at
 * once, so it must run on the GL thread with a current context. attachTexture() and checkStatus()
 * act on whichever frame buffer is bound, so bind() comes first. The stored width and height reach
 * GL only through glViewport in bind() or in a resizing attach. dispose() deletes the name and
 * sets id to 0, and create() makes a new one from that state.
 */
package rs.lib.mp.gl.shader;

import android.opengl.GLES20;

import app.texture.Texture;
import rs.lib.mp.Log2;
import rs.lib.mp.display.RenderTarget;
import rs.lib.mp.gl.StageRenderer;

/**
 * An offscreen GL frame buffer of a given size that textures are attached to. While bound,
 * drawing goes into it and the viewport has its size.
 */
public class FrameBuffer implements RenderTarget {
    private final StageRenderer renderer;
    /**
     * 0 after dispose(); GL never hands out 0 as a frame buffer name.
     */
    private int id;
    private int width;
    private int height;

    public FrameBuffer(StageRenderer renderer, int width, int height) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        id = ids[0];
    }

    public final int getId() {
        return id;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    @Override
    public void bind(boolean clear) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id);
        // The viewport follows this buffer's size, not the screen's.
        GLES20.glViewport(0, 0, width, height);
        if (clear) {
            // Transparent black, so only what is drawn afterwards has colour or alpha.
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }

    public final void bind() {
        bind(false);
    }

    /** Back to the screen, with the renderer's viewport. */
    @Override
    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Restores the full renderer viewport that bind() replaced.
        GLES20.glViewport(0, 0, renderer.getWidth(), renderer.getHeight());
    }

    /** Attaches the texture as colour attachment "index"; with resize, the buffer takes its size. */
    public void attachTexture(int index, Texture texture, boolean resize) {
        if (resize) {
            width = texture.getWidth();
            height = texture.getHeight();
            GLES20.glViewport(0, 0, width, height);
        }
        // Uses mip level 0 of the texture and attaches to whichever frame buffer is bound now.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + index,
                GLES20.GL_TEXTURE_2D, texture.getId(), 0);
    }

    /** Logs an incomplete frame buffer; true when it is complete. */
    public boolean checkStatus(String where) {
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log2.error(where + ": frame buffer incomplete, status=" + status);
            return false;
        }
        return true;
    }

    /** Makes the GL frame buffer again after a dispose (the constructor makes the first one). */
    public void create() {
        // Acts only after dispose(); an existing name is kept.
        if (id == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            id = ids[0];
        }
    }

    public void setSize(int width, int height) {
        resize(width, height);
    }

    /** Binds the buffer and clears it to transparent black. */
    public void clear() {
        bind(true);
    }

    public void resize(int width, int height) {
        // Stored only: GL sees the new size at the next bind().
        this.width = width;
        this.height = height;
    }

    public void dispose() {
        if (id != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{id}, 0);
            id = 0;
        }
    }
}
