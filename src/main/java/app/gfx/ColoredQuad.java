/*
 * Sprite drawn as a single four-cornered quad whose corners each carry a position and a color.
 * Each corner uses four floats in the inherited lights and covers arrays. Colors are written
 * either directly per corner or from a color transform. A direct per-corner color clears the
 * sprite's own color transform. updateColorTransform merges the sprite's own transform with its
 * parent's composite transform and writes the result to all four corners. Width and height are
 * measured from the bounding box of the corner positions, not stored separately.
 */
package app.gfx;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.MatrixMath;
import rs.lib.mp.display.Sprite;

public class ColoredQuad extends Sprite {
    public ColoredQuad() {
        super();
        // 16777215 is 0xFFFFFF, with all red, green and blue bits set.
        setColor(16777215);
        setSize(1.0f, 1.0f);
    }

    @Override // rs.lib.mp.display.Sprite
    public void setVertexColor(int quadVertexIndex, int color) {
        setVertexColor(quadVertexIndex, color, 1.0f);
    }

    /**
     * Corner data starts at vertexIndex*4 in both arrays. The lights entries are zeroed and the
     * covers entries take RGB from the color's low 24 bits, scaled to 0..1. For example, 0x336699
     * gives 0.2, 0.4, 0.6.
     */
    public final void setVertexColor(int vertexIndex, int color, float alpha) {
        // Dropping the color transform stops a later updateColorTransform from overwriting the
        // colors set here.
        setColorTransform(null);
        int quadVertexOffset = vertexIndex * 4;
        getLights()[quadVertexOffset + 0] = 0.f;
        getLights()[quadVertexOffset + 1] = 0.f;
        getLights()[quadVertexOffset + 2] = 0.f;
        getLights()[quadVertexOffset + 3] = 0.f;
        getCovers()[quadVertexOffset + 0] = (float) ((color >>> 16) & 255) / 255.f;
        getCovers()[quadVertexOffset + 1] = (float) ((color >> 8) & 255) / 255.f;
        getCovers()[quadVertexOffset + 2] = (float) (color & 255) / 255.f;
        getCovers()[quadVertexOffset + 3] = alpha;
    }

    /** Moves one corner (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left) in local coordinates. */
    public final void setVertexPosition(int vertexIndex, float x, float y) {
        getVertices()[vertexIndex * 2] = x;
        getVertices()[vertexIndex * 2 + 1] = y;
    }

    /**
     * Unlike setVertexColor, alpha comes from the top byte rather than a parameter. 0x80FF0000
     * gives red 1.0 and alpha 128/255 ≈ 0.5, and a value with an empty top byte gives alpha 0.
     */
    public final void setVertexColor24(int vertexIndex, int color) {
        setColorTransform(null);
        int quadVertexOffset = vertexIndex * 4;
        getLights()[quadVertexOffset + 0] = 0.f;
        getLights()[quadVertexOffset + 1] = 0.f;
        getLights()[quadVertexOffset + 2] = 0.f;
        getLights()[quadVertexOffset + 3] = 0.f;
        getCovers()[quadVertexOffset + 0] = (float) ((color >>> 16) & 255) / 255.f;
        getCovers()[quadVertexOffset + 1] = (float) ((color >> 8) & 255) / 255.f;
        getCovers()[quadVertexOffset + 2] = (float) (color & 255) / 255.f;
        getCovers()[quadVertexOffset + 3] = (float) ((color >>> 24) & 255) / 255.f;
    }

    /**
     * Copies entries 4, 5 and 6 of the transform into the corner's RGB and entry 3 into its alpha,
     * zeroing the lights entries. It leaves the sprite's own color transform untouched.
     */
    public final void setQuadVertexTransform(int num, float[] ct) {
        int i = num * 4;
        getLights()[i + 0] = 0.f;
        getLights()[i + 1] = 0.f;
        getLights()[i + 2] = 0.f;
        getLights()[i + 3] = 0.f;
        getCovers()[i + 0] = ct[4];
        getCovers()[i + 1] = ct[5];
        getCovers()[i + 2] = ct[6];
        getCovers()[i + 3] = ct[3];
    }

    /**
     * Three cases. With no parent composite, the sprite's own transform is used and the composite
     * is cleared. With no own transform, the parent's composite is used as is. With both, they are
     * concatenated into this sprite's composite array, which is allocated once and reused.
     * Whatever results is copied to all four corners.
     */
    @Override // rs.lib.mp.display.Sprite
    public void updateColorTransform() {
        float[] componentTransform;
        float[] colorTransform;
        DisplayContainer compositeParent = this.parent;
        float[] compositeColorTransform =
                compositeParent == null ? null : compositeParent.getCompositeColorTransform();
        if (compositeColorTransform == null) {
            componentTransform = getColorTransform();
            setCompositeColorTransform(null);
        }
        else if (getColorTransform() == null) {
            setCompositeColorTransform(null);
            colorTransform = compositeColorTransform;
            // The invalid flag is cleared even when nothing is written, so the transform is not
            // recomputed until invalidated again.
            isColorTransformInvalid = false;
            if (colorTransform == null) {
                return;
            }
            else {
                setQuadVertexTransform(0, colorTransform);
                setQuadVertexTransform(1, colorTransform);
                setQuadVertexTransform(2, colorTransform);
                setQuadVertexTransform(3, colorTransform);
            }
            return;
        }
        else {
            if (getCompositeColorTransform() == null) {
                // The composite array is created lazily and then reused as the output buffer of
                // concat.
                setCompositeColorTransform(ColorUtils.createTransform());
            }
            componentTransform = ColorUtils.concat(getColorTransform(), compositeColorTransform, getCompositeColorTransform());
        }
        colorTransform = componentTransform;
        isColorTransformInvalid = false;
        if (colorTransform == null) {
            return;
        }
        else {
            setQuadVertexTransform(0, colorTransform);
            setQuadVertexTransform(1, colorTransform);
            setQuadVertexTransform(2, colorTransform);
            setQuadVertexTransform(3, colorTransform);
        }
    }

    @Override // rs.lib.mp.display.Sprite
    public float getHeight() {
        // Y coordinates sit at the odd indices 1, 3, 5 and 7. Taking max minus min gives the
        // bounding height whatever the corner order; y values 0, 0, 10, 10 give 10.
        float[] vertices = getVertices();
        if (vertices == null) {
            throw new IllegalStateException("Required value was null.");
        }
        else {
            MatrixMath matrixMath = MatrixMath.INSTANCE;
            return matrixMath.max(vertices[1], vertices[3], vertices[5], vertices[7]) -
                    matrixMath.min(vertices[1], vertices[3], vertices[5], vertices[7]);
        }
    }

    @Override // rs.lib.mp.display.Sprite
    public float getWidth() {
        float[] vertices = getVertices();
        if (vertices == null) {
            throw new IllegalStateException("Required value was null.");
        }
        else {
            MatrixMath matrixMath = MatrixMath.INSTANCE;
            // X coordinates sit at the even indices 0, 2, 4 and 6, so the result is the bounding
            // width.
            return matrixMath.max(vertices[0], vertices[2], vertices[4], vertices[6]) -
                    matrixMath.min(vertices[0], vertices[2], vertices[4], vertices[6]);
        }
    }

    @Override // rs.lib.mp.display.Sprite
    public void setHeight(float height) {
        // The current width is kept by reading it back from the corners before resizing.
        setSize(getWidth(), height);
    }

    @Override // rs.lib.mp.display.Sprite
    public void setWidth(float width) {
        setSize(width, getHeight());
    }
}
