/*
 * A load task that carries the BitmapTexture it fills. It extends the general task class by its
 * full name, because both classes have the simple name Task.
 */
package rs.lib.mp.texture;

import app.texture.BitmapTexture;
import rs.lib.mp.gl.load.LoadTaskBuilder;

/**
 * A task that loads the pixels of a {@link BitmapTexture}. Its {@link Builder} is the texture's
 * load-task builder, so the texture can be loaded again after the GL context is lost.
 */
public abstract class Task extends rs.lib.mp.task.Task {
    private BitmapTexture texture;

    public BitmapTexture getTexture() {
        return texture;
    }

    public void setTexture(BitmapTexture texture) {
        this.texture = texture;
    }

    /** The texture was disposed while it loaded. */
    public boolean isDisposed() {
        // With no texture set this is false.
        return texture != null && texture.isDisposed();
    }

    public abstract static class Builder implements LoadTaskBuilder {
        /**
         * Narrows the builder's return type to this task class.
         */
        @Override
        public abstract Task create();
    }
}
