/*
 * Keeps the shared state of a GL texture (size, component count, filter, GL id, name, and the
 * registered and disposed flags), while subclasses create, bind and delete the GL object and
 * report its memory use. A TextureManager holds the texture for as long as it is marked
 * registered. dispose() ties the parts together: it deletes a loaded GL object, then unregisters,
 * and does each at most once.
 */
package rs.lib.mp.gl;

/**
 * A GL texture object of a TextureManager: its size, components, filter bits and GL id
 * (-1 while there is no GL object).
 */
public abstract class BaseTexture {
    private final TextureManager textureManager;
    private final int filter;
    private int width;
    private int height;
    /**
     * -1 means no separate value was set, so getOriginalHeight() answers the full height.
     */
    private int originalHeight = -1;
    /**
     * Four components unless a subclass or loader sets another count.
     */
    private int components = 4;
    private int id = -1;
    private String name;
    private boolean registered;
    private boolean disposed;

    public BaseTexture(TextureManager textureManager, int filter) {
        this.textureManager = textureManager;
        this.filter = filter;
    }

    public final TextureManager getTextureManager() {
        return textureManager;
    }

    public final int getFilter() {
        return filter;
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    /** The height of the image data; the full height unless set apart. */
    public final int getOriginalHeight() {
        // With height 512 and no original height set, this gives 512; after setOriginalHeight(300)
        // it gives 300.
        return originalHeight == -1 ? height : originalHeight;
    }

    public final void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public final int getComponents() {
        return components;
    }

    public final void setComponents(int components) {
        this.components = components;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    /** True while a GL texture object exists. */
    public final boolean isLoaded() {
        // The id starts at -1, so a texture reads as loaded only after a positive id has been set.
        return id > 0;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final boolean isRegistered() {
        return registered;
    }

    public final void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public final boolean isDisposed() {
        return disposed;
    }

    /** Bytes of GPU memory the texture takes. */
    public abstract int getMemoryConsumptionGPU();

    /** Creates the GL texture object; true on success. */
    public abstract boolean createGLTexture();

    /** Binds the texture to the texture unit. */
    public abstract void bind(int unit);

    /** Deletes the GL texture object. */
    public abstract void release();

    public void dispose() {
        // A second call returns here, so release() and unregister() each run at most once per
        // texture.
        if (disposed) {
            return;
        }
        disposed = true;
        // release() runs only while a GL object exists.
        if (isLoaded()) {
            release();
        }
        // Only a texture marked registered is handed back to its manager.
        if (registered) {
            textureManager.unregister(this);
            registered = false;
        }
    }
}
