/*
 * Manages the renderer's texture list inherited from ResourceManager. reloadTextures sets every
 * texture's id to -1, gathers their load tasks into one LoadTaskGroup kept as reloadTask, signals
 * invalidationSignal and then starts the group. loadTexture starts a loader from
 * TextureLoaderFactory. updateTextureSubImage posts a TexSubImageTask for a registered texture,
 * and those tasks share this manager's errorReported flag. checkGlError throttles debug checks
 * through a counter shared by all instances.
 */
package rs.lib.mp.gl;

import android.graphics.Bitmap;

import app.texture.Texture;
import rs.lib.mp.display.TextureLoadTask;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.android.bitmap.BitmapSupport;
import rs.lib.mp.Config;
import rs.lib.mp.LibCore;
import rs.lib.mp.Log2;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.render.Flags;
import rs.lib.mp.render.Renderer;
import rs.lib.mp.render.ResourceManager;
import rs.lib.mp.render.TextureLoader;
import rs.lib.mp.render.TextureLoaderFactory;
import rs.lib.mp.gl.load.LoadTaskBuilder;
import rs.lib.mp.task.LoadTaskGroup;

public final class TextureManager extends ResourceManager {
    /**
     * Static, so calls to checkGlError on any instance advance the same count.
     */
    private static int frameCounter;
    public static final Companion Companion = new Companion(null);
    /**
     * Dispatched with null in reloadTextures, after the ids are reset and before the reload group
     * starts.
     */
    public final EventDispatcher<Object> invalidationSignal = new EventDispatcher<>();
    /**
     * Set by TexSubImageTask on its first GL error; only the setter clears it.
     */
    private boolean errorReported;
    /**
     * Null until reloadTextures runs, and null again after clearTextures.
     */
    private LoadTaskGroup reloadTask;

    public TextureManager(Renderer renderer) {
        super(renderer);
    }

    public final void clearTextures() {
        this.getTextures().clear();
        this.reloadTask = null;
    }

    public final LoadTaskGroup getReloadTask() {
        return this.reloadTask;
    }

    public final void reloadTextures() {
        if (Flags.enabled) {
            String message = "RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=" + this.getTextures().size() + ", name=" + this.getRenderer().name;
            Log2.info(message);
        }

        this.invalidate(0);
        LoadTaskGroup task = new LoadTaskGroup();
        task.setName("TextureManager.ReloadTask");
        this.reloadTask = task;
        int i = 0;

        // Every texture loses its GL id and is queued for loading again
        for(int size = this.getTextures().size(); i < size; ++i) {
            Texture texture = (Texture)this.getTextures().get(i);
            texture.setId(-1);
            LoadTaskBuilder builder = texture.getLoadTaskBuilder();
            // A texture without a builder keeps id -1 but gets no reload task.
            if (builder != null) {
                task.add(builder.create(), true);
            }
        }

        // Listeners hear of the invalidation before any queued load starts.
        this.invalidationSignal.dispatch(null);
        task.start();
    }

    public final TextureLoadTask loadTexture(String path, int filter) {
        return this.loadTextureWithRenderer(this.getRenderer(), path, filter);
    }

    /**
     * The loader is started before it is returned. The cast throws ClassCastException if the
     * factory's loader is not a TextureLoadTask.
     */
    public final TextureLoadTask loadTextureWithRenderer(Renderer renderer, String path, int filter) {
        TextureLoader loader = TextureLoaderFactory.Companion.create(renderer, path);
        loader.setFilter(filter);
        loader.start();
        return (TextureLoadTask)loader;
    }

    public final void updateTextureSubImage(Texture texture, int x, int y, Bitmap bitmap) {
        // Only textures already in the list may be updated; any other texture throws
        // IllegalStateException instead of posting work.
        if (!this.getTextures().contains(texture)) {
            String message = "TextureManager.texSubImage2D(), texture is missing in textures, name=" + texture.getName();
            throw new IllegalStateException(message.toString());
        } else {
            this.getRenderer().post(new TexSubImageTask(texture, x, y, bitmap, this));
        }
    }

    public final void checkGlError() {
        if (Config.debug && BitmapSupport.INSTANCE.isSupported()) {
            // Only every 200th call schedules the check
            if (frameCounter % 200 == 0) {
                LibCore.getThreadController().post(CheckTask.instance);
            }

            ++frameCounter;
        }

    }

    public final boolean isErrorReported() {
        return this.errorReported;
    }

    public final void setErrorReported(boolean errorReported) {
        this.errorReported = errorReported;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
