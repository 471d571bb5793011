/*
 * A task that builds a DisplayRoot from two resources: a bitmap turned into a texture on the
 * renderer's controller, and a binary region layout. The regions are read into a TextureAtlas,
 * scaled from the 512-unit layout to scaledSize pixels. The public scale and scaledSize fields
 * must be set before start. Any failure ends the task with an RsError and leaves getRoot() null.
 */
package rs.lib.mp.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.texture.Texture;
import rs.lib.android.resource.ResourceIdSource;
import rs.lib.mp.RsError;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureLoadTask;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.task.Task;

/**
 * Loads a UI atlas: its image, and its binary layout. The layout is an int count, then per region
 * its name (modified UTF-8) and x, y, width, height as shorts, in units of an atlas 512 pixels
 * wide; they are multiplied by {@link #scaledSize}/512 to give the image's pixels.
 */
public class UiLoader extends Task {
    /**
     * Layout coordinates are in units of an atlas of this width.
     */
    private static final float BASE_SIZE = 512f;

    private final StageRenderer renderer;
    private final ResourceIdSource imageSource;
    private final ResourceIdSource layoutSource;
    private final int filter;
    /** How much the art is enlarged on screen. */
    public float scale = 1f;
    /** Edge of the atlas image in pixels. */
    public int scaledSize = (int) BASE_SIZE;
    private DisplayRoot root;

    public UiLoader(StageRenderer renderer, ResourceIdSource imageSource, ResourceIdSource layoutSource, int filter) {
        this.renderer = renderer;
        this.imageSource = imageSource;
        this.layoutSource = layoutSource;
        this.filter = filter;
        setName("UiLoader");
    }

    public DisplayRoot getRoot() {
        return root;
    }

    @Override
    protected void doStart() {
        Bitmap bitmap;
        // try-with-resources closes the image stream before the layout is read.
        try (InputStream stream = imageSource.openStream()) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException | RuntimeException e) {
            errorFinish(new RsError("loadError", "Can't read the UI atlas image, " + e.getMessage()));
            return;
        }
        // BitmapFactory returns null rather than throwing for data it cannot decode.
        if (bitmap == null) {
            errorFinish(new RsError("loadError", "Can't decode the UI atlas image"));
            return;
        }
        Texture texture = TextureLoadTask.fromBitmap(renderer.getRenderController(), bitmap, filter, "ui");
        TextureAtlas atlas = new TextureAtlas(texture);
        // With scaledSize 1024, k = 2, so a region stored at x 100 lands at pixel 200.
        float k = scaledSize / BASE_SIZE;
        try (DataInputStream in = new DataInputStream(layoutSource.openStream())) {
            // DataInputStream reads big-endian. readUTF takes a two-byte length and then modified
            // UTF-8. A short stream throws EOFException, which is caught below.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                // Shorts are signed, so stored coordinates range up to 32767 units.
                float x = in.readShort() * k;
                float y = in.readShort() * k;
                float rw = in.readShort() * k;
                float rh = in.readShort() * k;
                atlas.add(name, x, y, rw, rh);
            }
        } catch (IOException | RuntimeException e) {
            // The atlas, which holds the new texture, is disposed on failure, so a half-read
            // layout is never published.
            atlas.dispose();
            errorFinish(new RsError("loadError", "Can't read the UI atlas layout, " + e.getMessage()));
            return;
        }
        // Root is set only after every region is read.
        root = new DisplayRoot(atlas, scale);
        done();
    }
}
