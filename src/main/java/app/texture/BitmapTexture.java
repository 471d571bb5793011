/*
 * Keeps an RsBitmap as the source of its pixels. Setting one copies its size and format into the
 * Texture fields and drops any existing GL texture, and createGLTexture uploads from the kept
 * buffer. The bitmap is released, tagged with the texture's name, when it is replaced or disposed.
 */
package app.texture;

import android.opengl.GLES20;
import android.opengl.GLES30;

import rs.lib.android.bitmap.BitmapData;
import rs.lib.android.bitmap.RsBitmap;
import rs.lib.mp.gl.TextureManager;

/**
 * A texture made from decoded image pixels ({@link RsBitmap}), which it keeps so that the GL
 * texture can be created on the renderer thread later.
 */
public class BitmapTexture extends Texture {
    private RsBitmap bitmap;

    public BitmapTexture(TextureManager textureManager, int filter) {
        super(textureManager, filter);
    }

    /** The pixels, or null before they are loaded and after dispose. */
    public BitmapData getBitmap() {
        return bitmap;
    }

    /** Takes the pixels (releasing earlier ones); the GL texture is made from them on demand. */
    public void setRsBitmapAndResetPath(RsBitmap value) {
        if (bitmap != null && bitmap != value) {
            bitmap.release(String.valueOf(getName()));
        }
        bitmap = value;
        // A loaded GL texture holds the old pixels, so it is released and later made again from
        // these.
        if (isLoaded()) {
            release();
        }
        setWidth(value.getWidth());
        setHeight(value.getHeight());
        // GL_RGBA means 4 components; any other format is treated as one-channel GL_R8.
        boolean rgba = value.getFormat() == GLES20.GL_RGBA;
        setComponents(rgba ? 4 : 1);
        setPixelFormat(rgba ? GLES20.GL_RGBA : GLES30.GL_R8);
        setData(value.getBuffer());
    }

    @Override
    public boolean createGLTexture() {
        RsBitmap b = bitmap;
        if (b == null || b.getBuffer() == null || isDisposed()) {
            return false;
        }
        // Rewinds the buffer so the upload starts at the first pixel even if an earlier read moved
        // its position.
        b.getBuffer().position(0);
        setData(b.getBuffer());
        return super.createGLTexture();
    }

    @Override
    public void dispose() {
        if (bitmap != null) {
            bitmap.release(String.valueOf(getName()));
            bitmap = null;
        }
        setData(null);
        super.dispose();
    }
}
