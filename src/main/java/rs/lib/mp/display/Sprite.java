/*
 * Models a textured or flat-coloured quad and caches the per-vertex colours a renderer reads.
 * setSize rewrites the four corner positions. Colour changes only set isColorTransformInvalid, and
 * validateColorTransform recomputes lights and covers when that flag is set. Each recomputation
 * starts every vertex from the sprite colour, folds in that vertex's own transform if it has one,
 * and then folds in the sprite's own transform merged with the parent's composite.
 */
package rs.lib.mp.display;

import rs.lib.mp.color.ColorUtils;

/**
 * A quad, textured by a SubTexture or plain in its colour. Each of its four vertices (top-left,
 * top-right, bottom-right, bottom-left) gets a light (multiplied) and a cover (laid over) colour,
 * worked out from the sprite colour, per-vertex transforms and the colour transforms of the
 * sprite and its ancestors (see ColorUtils).
 */
public class Sprite extends DisplayObject {
    private SubTexture subTexture;
    private float width;
    private float height;
    private int color = 0xffffff;
    private int blendMode;
    /**
     * Holds x and y for each corner in the order top-left, top-right, bottom-right, bottom-left;
     * setSize rewrites them.
     */
    private final float[] vertices = new float[8];
    /**
     * Four floats per vertex, copied from entries 0 to 3 of that vertex's computed transform.
     */
    private final float[] lights = new float[16];
    /**
     * Four floats per vertex, copied from entries 4 to 7 of that vertex's computed transform.
     */
    private final float[] covers = new float[16];
    /**
     * One slot per vertex, null until that vertex gets its own transform.
     */
    private final float[][] vertexTransforms = new float[4][];
    /**
     * Scratch transform reused for every vertex, so updateColorTransform allocates nothing here.
     */
    private final float[] temp = ColorUtils.createTransform();
    /**
     * Filled only when both the sprite and its parent have transforms; the array is allocated
     * once, the first time that happens.
     */
    private float[] compositeColorTransform;
    /**
     * Starts true, so the first validateColorTransform computes the vertex colours.
     */
    protected boolean isColorTransformInvalid = true;

    public Sprite() {
        this(null);
    }

    public Sprite(SubTexture subTexture) {
        setSubTexture(subTexture);
    }

    /**
     * The form that Java callers of the Kotlin default-argument constructor use:
     * (subTexture, flag, mask, marker). The flag is ignored.
     */
    public Sprite(SubTexture subTexture, boolean flag, int mask, Object marker) {
        this(subTexture);
    }

    public final SubTexture getSubTexture() {
        return subTexture;
    }

    /** Sets the texture; the sprite takes the texture's size. */
    public void setSubTexture(SubTexture subTexture) {
        this.subTexture = subTexture;
        // A null texture keeps the current size.
        if (subTexture != null) {
            setSize(subTexture.getWidth(), subTexture.getHeight());
        }
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        // Goes through setSize so the vertex positions follow the new width.
        setSize(width, height);
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        setSize(width, height);
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        float[] v = vertices;
        // A 40 x 20 size gives (0,0), (40,0), (40,20), (0,20), so the origin is the top-left
        // corner.
        v[0] = 0f;
        v[1] = 0f;
        v[2] = width;
        v[3] = 0f;
        v[4] = width;
        v[5] = height;
        v[6] = 0f;
        v[7] = height;
    }

    /** The quad corners in local coordinates: x, y for each of the four vertices. */
    public final float[] getVertices() {
        // Returns the live array, so writes to it change the quad until the next setSize.
        return vertices;
    }

    /** The blend mode the sprite asks for: 0 normal, 1 additive. */
    public final int getBlendMode() {
        return blendMode;
    }

    public final void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    public final int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        isColorTransformInvalid = true;
    }

    /** Tints one vertex by the rgb colour. */
    public void setVertexColor(int vertex, int color) {
        // vertex must be 0 to 3. The transform is created on first use and then reused for later
        // tints.
        float[] ct = vertexTransforms[vertex];
        if (ct == null) {
            ct = ColorUtils.createTransform();
            vertexTransforms[vertex] = ct;
        }
        ColorUtils.setColor(ct, color);
        isColorTransformInvalid = true;
    }

    /** Gives one vertex its own colour transform (copied), applied before the sprite's. */
    public final void setVertexColorTransform(int vertex, float[] ct) {
        if (ct == null) {
            // With no vertex transform, that vertex takes only the sprite colour and the
            // composite.
            vertexTransforms[vertex] = null;
        } else {
            float[] own = vertexTransforms[vertex];
            if (own == null) {
                own = ColorUtils.createTransform();
                vertexTransforms[vertex] = own;
            }
            // Copies the first ColorUtils.SIZE entries, so the caller may reuse its array
            // afterwards.
            System.arraycopy(ct, 0, own, 0, ColorUtils.SIZE);
        }
        isColorTransformInvalid = true;
    }

    public final float[] getLights() {
        return lights;
    }

    public final float[] getCovers() {
        return covers;
    }

    public final float[] getCompositeColorTransform() {
        return compositeColorTransform;
    }

    public final void setCompositeColorTransform(float[] value) {
        compositeColorTransform = value;
    }

    @Override
    protected void invalidateColorTransform() {
        // Only marks the colours stale; the work waits for validateColorTransform.
        isColorTransformInvalid = true;
    }

    /** Recomputes the vertex colours when something changed them since the last call. */
    public final void validateColorTransform() {
        if (isColorTransformInvalid) {
            updateColorTransform();
        }
    }

    /** Works out the light and cover colours of the four vertices. */
    public void updateColorTransform() {
        isColorTransformInvalid = false;
        float[] own = getColorTransform();
        // The parent's composite is read as it is stored, without updating it.
        float[] parentComposite = parent != null ? parent.getCompositeColorTransform() : null;
        float[] composite;
        // When only one of the two exists it is used directly, without copying, so
        // compositeColorTransform is written only when both are present.
        if (parentComposite == null) {
            composite = own;
        } else if (own == null) {
            composite = parentComposite;
        } else {
            if (compositeColorTransform == null) {
                compositeColorTransform = ColorUtils.createTransform();
            }
            // Combines the own and parent transforms into this sprite's own array, so neither
            // input is overwritten.
            composite = ColorUtils.concat(own, parentComposite, compositeColorTransform);
        }
        for (int i = 0; i < 4; i++) {
            float[] ct = temp;
            // Reset for each vertex, because temp still holds the previous vertex's result.
            ColorUtils.identity(ct);
            ColorUtils.setColor(ct, color);
            float[] vertexTransform = vertexTransforms[i];
            if (vertexTransform != null) {
                // Order per vertex: sprite colour, then the vertex's transform, then the
                // composite, each folded into ct by multiply.
                ColorUtils.multiply(ct, vertexTransform);
            }
            if (composite != null) {
                ColorUtils.multiply(ct, composite);
            }
            // Vertex 2, for example, fills lights[8..11] and covers[8..11].
            int offset = i * 4;
            System.arraycopy(ct, 0, lights, offset, 4);
            System.arraycopy(ct, 4, covers, offset, 4);
        }
    }

    @Override
    protected boolean hitTestLocal(float localX, float localY) {
        // A hit rect replaces the quad bounds entirely, so it can enlarge or shrink the touch
        // area.
        Rectangle hitRect = getHitRect();
        if (hitRect != null) {
            return hitRect.contains(localX, localY);
        }
        // Half-open like Rectangle.contains: a point at x == width misses.
        return localX >= 0f && localX < width && localY >= 0f && localY < height;
    }
}
