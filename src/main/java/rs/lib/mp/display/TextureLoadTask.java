/*
 * Reads an image from a file or the assets, decodes it with the platform bitmap decoder and wraps
 * its pixels in a Texture. doStart does all the work without waiting and ends with done or
 * errorFinish; the texture field is set just before done. fromBitmap only copies the pixels. The
 * GL texture is made later by the task that the texture obtains through its load task builder.
 */
package rs.lib.mp.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.texture.Texture;
import rs.lib.mp.ContextHolder;
import rs.lib.mp.RsError;
import rs.lib.mp.gl.TextureManager;
import rs.lib.mp.render.Renderer;
import rs.lib.mp.task.Task;

/**
 * Loads an image asset into a GL texture of the renderer. It runs on the renderer thread. The
 * texture keeps the pixels, so that it can be uploaded again after the GL context is lost.
 */
public class TextureLoadTask extends Task {
    private static final String ASSETS_PREFIX = "assets://";
    protected final Renderer renderer;
    public final String path;
    public Texture texture;
    private int filter;

    public TextureLoadTask(Renderer renderer, String path) {
        this.renderer = renderer;
        this.path = path;
        setName("TextureLoadTask, path=" + path);
    }

    public final int getFilter() {
        return filter;
    }

    public final void setFilter(int filter) {
        this.filter = filter;
    }

    public final Texture getTexture() {
        return texture;
    }

    /** An absolute path is a file; any other path is an asset. */
    public static InputStream openStream(String path) throws IOException {
        if (path.startsWith("/")) {
            return new FileInputStream(path);
        }
        // "assets://x" and "x" both name the asset x.
        String assetPath = path.startsWith(ASSETS_PREFIX) ? path.substring(ASSETS_PREFIX.length()) : path;
        return ContextHolder.INSTANCE.getAssetManager().open(assetPath);
    }

    /** The loaded texture (null until loaded or after a failure). */
    public final Texture getBitmapTexture() {
        return texture;
    }

    /** Stops a running load and frees the texture. */
    public void dispose() {
        if (isRunning()) {
            cancel();
        }
        // Nulling the field makes a second dispose do nothing and lets getTexture report that
        // nothing is loaded.
        if (texture != null) {
            texture.dispose();
            texture = null;
        }
    }

    @Override
    protected void doStart() {
        Bitmap bitmap;
        try (InputStream stream = openStream(path)) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            errorFinish(new RsError("loadError", "Can't read texture " + path));
            return;
        }
        // decodeStream returns null rather than throwing for data it can't decode, hence this
        // separate check.
        if (bitmap == null) {
            errorFinish(new RsError("loadError", "Can't decode texture " + path));
            return;
        }
        texture = fromBitmap((TextureManager) renderer.getDefaultState(), bitmap, filter, path);
        done();
    }

    /**
     * A texture holding the bitmap's pixels (the bitmap is recycled); its GL texture is made when
     * the texture is loaded on the GL thread.
     */
    public static Texture fromBitmap(TextureManager manager, Bitmap bitmap, int filter, String name) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Four bytes per pixel: a 256×128 image needs a 131072-byte direct buffer in native byte
        // order.
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(pixels);
        // Copying advances the buffer's position, so it is rewound for whoever reads the pixels
        // next.
        pixels.position(0);
        // The bitmap is recycled here, so the caller must not use it after this call.
        bitmap.recycle();
        Texture t = new Texture(manager, w, h, 4, pixels, filter);
        t.setName(name);
        // Each call of the builder makes a new task running createGLTexture, so the kept pixels
        // can be uploaded again.
        t.setLoadTaskBuilder(() -> new Task() {
            @Override
            protected void doStart() {
                t.createGLTexture();
                done();
            }
        });
        return t;
    }
}
