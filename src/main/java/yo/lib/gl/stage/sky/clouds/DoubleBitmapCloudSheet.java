/*
 * Draws two scrolling cloud layers from a single texture onto a full-width sheet made of four
 * stacked horizontal quads, with a vertical cover gradient baked into per-vertex colours. Size,
 * texture and gradient changes schedule the validate runnable through a ValidateAction; it
 * rebuilds the vertex and index arrays and copies them into direct buffers. doRender draws nothing
 * until those buffers exist and the texture is loaded. It then feeds each layer's time-based
 * constant vector and the foreground/background colours to the shader as uniforms.
 */
package yo.lib.gl.stage.sky.clouds;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import app.gfx.GlDisplayObject;
import app.texture.Texture;

import kotlin.collections.SetsKt;

import rs.lib.mp.Config;
import rs.lib.mp.action.ValidateAction;
import rs.lib.mp.color.AlphaColor;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.color.ColorGradient;
import rs.lib.mp.color.ColorStop;
import rs.lib.mp.display.Point;
import rs.lib.mp.gl.shader.ShaderProgram;
import rs.lib.mp.ContextHolder;

public final class DoubleBitmapCloudSheet extends GlDisplayObject {
    /**
     * Floats per vertex: position x, y, z (3), first texture coordinate (2), second texture
     * coordinate (2) and premultiplied cover RGBA (4), which is 44 bytes and matches the stride
     * used in doRender.
     */
    private static final int VERTEX_LENGTH = 11;
    private static final int N_QUADS = 4;
    private static final int INDEX_COUNT_PER_QUAD = 6;

    /**
     * Four vertices of 11 floats per quad, so 176 floats for the four quads.
     */
    private final float[] vertices = new float[44 * N_QUADS];
    /**
     * Two triangles per quad, 24 indices in all.
     */
    private final short[] indices = new short[INDEX_COUNT_PER_QUAD * N_QUADS];

    /**
     * Set once the direct buffers are first filled; doRender draws nothing until then.
     */
    private boolean wereBuffersCreated;

    private ShortBuffer indexBuffer;
    private FloatBuffer vertexBuffer;

    private Texture texture;
    private int width;
    private int height;

    /**
     * RGBA vectors sent to the shader; doRender passes the background as is and sends the
     * foreground minus the background, so the defaults give a difference of 0.3 per colour channel
     * and 0 alpha.
     */
    private final float[] backgroundVector = new float[]{.5f, .5f, .5f, 0};
    private final float[] foregroundVector = new float[]{.8f, .8f, .8f, 0};
    /**
     * Kept apart from foregroundVector and applied in doRender only as a factor on the alpha
     * difference.
     */
    private float foregroundAlpha = 1;

    /**
     * Last timestamp given to the layers; reused while paused so the clouds hold still.
     */
    private long prevMs;
    private boolean isEnabled = true;
    private boolean isPlay;
    private ArrayList<ColorStop> _coverGradient;
    /**
     * False when the baked cover colours must be rewritten on the next validation.
     */
    private boolean areCoverGradientVerticesValid = true;
    private final AlphaColor tempAlphaColor = new AlphaColor();
    private final BitmapCloudLayer[] layers;

   /**
    * Skips work while disabled or hidden, so changes made then wait until a later invalidate. The
    * full rebuild already writes cover colours; the gradient pass after it only runs when the flag
    * was cleared, and it resets the flag first.
    */
   private final Runnable validate = new Runnable() {
       @Override
       public void run() {
           if (!DoubleBitmapCloudSheet.this.isEnabled) {
               return;
           }
           if (!DoubleBitmapCloudSheet.this.isVisible()) {
               return;
           }
           DoubleBitmapCloudSheet.this.totalUpdateVertices();
           if (!DoubleBitmapCloudSheet.this.areCoverGradientVerticesValid) {
               DoubleBitmapCloudSheet.this.areCoverGradientVerticesValid = true;
               DoubleBitmapCloudSheet.this.updateCoverGradientInVertices();
           }
       }
   };

    private ValidateAction validateAction;

    public DoubleBitmapCloudSheet() {
        // Layer speeds have opposite signs, 7.5 and -45, so the two layers drift against each
        // other.
        this.layers = new BitmapCloudLayer[]{new BitmapCloudLayer(), new BitmapCloudLayer()};
        this.validateAction = new ValidateAction(validate, "DoubleBitmapCloudSheet");
        setLayerPixelPerSecond(0, 7.5f, .8870979f);
        setLayerPixelPerSecond(1, -45, -1.7741958f);
    }

    /**
     * Writes the color premultiplied by its alpha, and the alpha, to vertices starting at position.
     * Without a color, opaque black is written.
     */
    private final void fillCoverToVertex(AlphaColor alphaColor, float[] vertices, int position) {
        if (alphaColor == null) {
            vertices[position + 0] = 0.0f;
            vertices[position + 1] = 0.0f;
            vertices[position + 2] = 0.0f;
            vertices[position + 3] = 1.0f;
            return;
        }

        // Channels come from the packed 0xRRGGBB int. For example 0x808080 at alpha 0.5 gives 128
        // * 0.5 / 255, about 0.251 per channel, and 0.5 for alpha.
        int color = alphaColor.color;
        float alpha = alphaColor.alpha;
        vertices[position + 0] = (float) (color >> 16 & 0xff) * alpha / (float) 255;
        vertices[position + 1] = (float) (color >> 8 & 0xff) * alpha / (float) 255;
        vertices[position + 2] = (float) (color & 0xff) * alpha / (float) 255;
        vertices[position + 3] = alpha;
    }

    private final void invalidate() {
        this.validateAction.schedule();
    }

    /**
     * Requires setTexture and setSize first, because the texture size divides the step sizes.
     * Fresh direct buffers are allocated on every call.
     */
    private final void totalUpdateVertices() {
        float stepU;
        float stepV;
        float positionY;

        float w = (float) this.width;
        float h = (float) this.height;

        float nQuads = N_QUADS;
        // Each quad spans the full width and a quarter of the height.
        float segment = h / nQuads;

        stepU = w / this.texture.getWidth();
        stepV = h / (float) this.texture.getHeight() / nQuads;
        // In landscape the texture is mapped turned a quarter: u advances per quad instead of v.
        // For example, w=800, h=400 and a 512x512 texture give stepV = 800/512 = 1.5625 and stepU
        // = 400/512/4, about 0.195 per quad.
        if (w >= h) {
            stepV = w / (float) this.texture.getHeight();
            stepU = h / (float) this.texture.getWidth() / nQuads;
        }
        float u = 0;
        float v = 0;
        positionY = 0;

        float[] vertices = this.vertices;


        Point p0 = new Point(0, 0);
        Point p1 = new Point(0, 0);
        Point p2 = new Point(0, 0);
        Point p3 = new Point(0, 0);

        // Top edge of the first quad takes the gradient at position 0; gradient positions run on a
        // 0..255 scale.
        ColorGradient.evaluate(this._coverGradient, 0.0f, this.tempAlphaColor);

        int i = 0;
        int v0s = 0;
        while(true) {

            int ii = i + 1;
            // Portrait: the quad covers a band of v from the running v to v + stepV, and u spans
            // the full stepU.
            if (w < h) {
                p0.x = u;
                p0.y = v;
                p1.x = u + stepU;
                p1.y = v;
                v += stepV;
                p2.x = u + stepU;
                p2.y = v;
                p3.x = u;
                p3.y = v;
            }
            else {
                // Landscape: v stays 0 and the quad covers a u band, with p0/p3 at v = stepV and
                // p1/p2 at v = 0.
                p0.x = u;
                p0.y = stepV;
                p1.x = u;
                p1.y = v;
                u = u + stepU;
                p2.x = u;
                p2.y = v;
                p3.x = u;
                p3.y = stepV;
            }
            // The second texture coordinates are written to the quads in reverse order
            int v4s = (4 - i - 1) * 44;
            vertices[v0s + 0] = 0;
            // Screen y is floored to whole pixels so that adjacent quads share exact edge rows.
            vertices[v0s + 1] = (float) Math.floor((double) positionY);
            vertices[v0s + 2] = 1;
            vertices[v0s + 3] = p0.x;
            vertices[v0s + 4] = p0.y;
            vertices[v4s + 5] = p2.x;
            vertices[v4s + 6] = p2.y;
            this.fillCoverToVertex(this.tempAlphaColor, vertices, v0s + 7);

            v0s += VERTEX_LENGTH;
            v4s += VERTEX_LENGTH;

            vertices[v0s + 0] = w;
            vertices[v0s + 1] = (float) Math.floor((double) positionY);
            vertices[v0s + 2] = 1;
            vertices[v0s + 3] = p1.x;
            vertices[v0s + 4] = p1.y;
            vertices[v4s + 5] = p3.x;
            vertices[v4s + 6] = p3.y;

            this.fillCoverToVertex(this.tempAlphaColor, vertices, v0s + 7);

            v0s += VERTEX_LENGTH;
            v4s += VERTEX_LENGTH;

            positionY = positionY + segment;

            // Bottom edge colour position for quad ii. nQuads is a float, so 255 * 1 / 4 = 63.75
            // floors to 63, giving 63, 127, 191 and 255 for the four boundaries.
            float t = (float) Math.floor(255 * ii / nQuads);
            ColorGradient.evaluate(this._coverGradient, t, this.tempAlphaColor);

            vertices[v0s + 0] = w;
            vertices[v0s + 1] = (float) Math.floor((double) positionY);
            vertices[v0s + 2] = 1;
            vertices[v0s + 3] = p2.x;
            vertices[v0s + 4] = p2.y;
            vertices[v4s + 5] = p0.x;
            vertices[v4s + 6] = p0.y;

            this.fillCoverToVertex(this.tempAlphaColor, vertices, v0s + 7);

            v0s += VERTEX_LENGTH;
            v4s += VERTEX_LENGTH;

            vertices[v0s + 0] = 0;
            vertices[v0s + 1] = (float) Math.floor((double) positionY);
            vertices[v0s + 2] = 1;
            vertices[v0s + 3] = p3.x;
            vertices[v0s + 4] = p3.y;
            vertices[v4s + 5] = p1.x;
            vertices[v4s + 6] = p1.y;
            this.fillCoverToVertex(this.tempAlphaColor, vertices, v0s + 7);

            v0s += VERTEX_LENGTH;

            // After the fourth quad, indices are built as triangles (p, p+1, p+2) and (p+2, p+3,
            // p), with p = 4 * quad.
            if (ii >= 4) {
                short[] indices = this.indices;
                int q = 0;
                for (int iii = 0; iii < 4; ++iii) {
                    int j = iii * 6;
                    short p = (short) (q * 4);
                    indices[j + 0] = p;
                    indices[j + 1] = (short) (p + 1);
                    indices[j + 2] = (short) (p + 2);
                    indices[j + 3] = (short) (p + 2);
                    indices[j + 4] = (short) (p + 3);
                    indices[j + 5] = p;
                    ++q;
                }

                // Two bytes per short and four per float, in native byte order as GL expects; the
                // positions are reset to 0 so that reading starts at the first element.
                ByteBuffer bb_i = ByteBuffer.allocateDirect(indices.length * 2);
                ShortBuffer indexBuffer = bb_i.order(ByteOrder.nativeOrder()).asShortBuffer();
                this.indexBuffer = indexBuffer;
                indexBuffer.put(this.indices);
                this.indexBuffer.position(0);
                ByteBuffer bb_v = ByteBuffer.allocateDirect(vertices.length * 4);
                FloatBuffer vertexBuffer = bb_v.order(ByteOrder.nativeOrder()).asFloatBuffer();
                this.vertexBuffer = vertexBuffer;
                vertexBuffer.put(this.vertices);
                this.vertexBuffer.position(0);
                this.wereBuffersCreated = true;
                return;
            }
            i = ii;
        }
    }


    /**
     * Rewrites only the colour slots (offset 7 of each vertex) in the vertices array, using the
     * same boundary positions as the full rebuild. Here 255 * ii / N_QUADS is integer division,
     * which still yields 63, 127, 191 and 255.
     */
    private final void updateCoverGradientInVertices() {
        ColorGradient.evaluate(this._coverGradient, 0.0f, this.tempAlphaColor);

        int i = 0;
        int v0s = 0;
        while (true) {
            int ii = i + 1;
            this.fillCoverToVertex(this.tempAlphaColor, vertices, v0s + 7);
            v0s += VERTEX_LENGTH;
            this.fillCoverToVertex(this.tempAlphaColor, vertices, v0s + 7);
            v0s += VERTEX_LENGTH;
            float t = (float) Math.floor((double) (255 * ii / N_QUADS));
            ColorGradient.evaluate(this._coverGradient, t, this.tempAlphaColor);

            this.fillCoverToVertex(this.tempAlphaColor, vertices, v0s + 7);
            v0s += VERTEX_LENGTH;
            this.fillCoverToVertex(this.tempAlphaColor, vertices, v0s + 7);
            v0s += VERTEX_LENGTH;
            if (ii >= 4) {
                return;
            }
            i = ii;
        }
    }

    public final void setForeground(int color, float alpha) {
        // Passes alpha 1 into the vector and keeps the real alpha in foregroundAlpha for doRender.
        ColorUtils.INSTANCE.colorToVector4(this.foregroundVector, color, 1);
        this.foregroundAlpha = alpha;
    }

    /**
     * Fully transparent white at gradient position 128 and opaque white at 255, so the upper half
     * of the sheet has zero cover and the cover fades in toward the bottom.
     */
    public final ArrayList<ColorStop> createDummyCoverGradient() {
        AlphaColor c1 = new AlphaColor(0xffffff, 0.0f);
        AlphaColor c2 = new AlphaColor(0xffffff, 1.0f);
        ArrayList<ColorStop> tt = new ArrayList<ColorStop>();

        tt.add(new ColorStop(c1.color, 128.0f, c1.alpha));
        tt.add(new ColorStop(c2.color, 255.0f, Math.min((float) 1, c2.alpha)));
        return tt;
    }

    @Override
    protected void doDispose() {
        // Disabling schedules a validation, and the cancel that follows drops it before the action
        // is disposed.
        this.setEnabled(false);
        this.validateAction.cancel();
        this.validateAction.dispose();
        super.doDispose();
    }

    @Override
    public void doInit() {
        // The cloud shader is loaded with the COVER flag, which the per-vertex colour attribute
        // feeds.
        this.shader = this.getRenderer().getTextureRegistry().load(ContextHolder.INSTANCE.getContext(), this.getRenderer(), "shaders/double_bitmap_cloud_sheet.glsl", SetsKt.setOf("COVER"));
        this.invalidate();
    }

    @Override
    public void doRender(float[] transform) {
        if (!this.wereBuffersCreated) {
            return;
        }

        if (!this.texture.isLoaded()) {
            return;
        }

        this.texture.bind(0);
        // Time is divided by Config.timeScale so that scrolling speed follows the global time
        // scale. While not playing, the previous timestamp is kept, which is 0 if play was never
        // on.
        long ts = (long) (System.currentTimeMillis() / (double) Config.timeScale);
        if (!this.isPlay) {
            ts = this.prevMs;
        }
        this.prevMs = ts;
        this.layers[0].updateConstantVector(ts);
        this.layers[1].updateConstantVector(ts);
        ShaderProgram p = this.shader;
        if (p == null) {
            throw new IllegalStateException("Required value was null.");
        }

        p.useProgram();
        p.setMatrix4("uMVMatrix", transform, 1);
        float[] constantVector0 = this.layers[0].getConstantVector();
        p.setVector4("uLayer0", new float[]{constantVector0[0], constantVector0[1], constantVector0[2], constantVector0[3]}, 1);
        float[] constantVector1 = this.layers[1].getConstantVector();
        p.setVector4("uLayer1", new float[]{constantVector1[0], constantVector1[1], constantVector1[2], constantVector1[3]}, 1);
        // Only the foreground-minus-background difference is sent, plus the background itself; the
        // alpha of the difference is scaled by foregroundAlpha.
        p.setVector4("uData", new float[]{this.foregroundVector[0] - this.backgroundVector[0], this.foregroundVector[1] - this.backgroundVector[1], this.foregroundVector[2] - this.backgroundVector[2], (this.foregroundVector[3] - this.backgroundVector[3]) * this.foregroundAlpha}, 1);
        p.setVector4("uBackground", this.backgroundVector, 1);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glEnableVertexAttribArray(2);

        // Stride is 44 bytes. Buffer positions 0, 3, 5 and 7 are float offsets to position, first
        // texture coordinate, second texture coordinate and cover colour.
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 44, this.vertexBuffer.position(0));
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 44, this.vertexBuffer.position(3));
        GLES20.glVertexAttribPointer(2, 2, GLES20.GL_FLOAT, false, 44, this.vertexBuffer.position(5));
        GLES20.glEnableVertexAttribArray(3);
        GLES20.glVertexAttribPointer(3, 4, GLES20.GL_FLOAT, false, 44, this.vertexBuffer.position(7));
        // Capacity is 24, so all four quads are drawn in one call.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, this.indexBuffer);
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(2);
        GLES20.glDisableVertexAttribArray(3);
    }

    public final ArrayList<ColorStop> getCoverGradient() {
        return this._coverGradient;
    }

    public final boolean getEnabled() {
        return this.isEnabled;
    }

    /**
     * Marks the baked colours stale and schedules validation, unlike setCoverGradient, which only
     * marks them.
     */
    public final void invalidateCoverGradient() {
        this.areCoverGradientVerticesValid = false;
        this.invalidate();
    }

    public final boolean isPlay() {
        return this.isPlay;
    }

    public final void setBackground(int color) {
        this.setBackground(color, 1.0f);
    }

    public final void setCoverGradient(ArrayList<ColorStop> gradient) {
        this._coverGradient = gradient;
        this.areCoverGradientVerticesValid = false;
    }

    public final void setEnabled(boolean isEnabled) {
        // Repeated calls with the same value do nothing and schedule nothing.
        if (this.isEnabled == isEnabled) {
            return;
        }

        this.isEnabled = isEnabled;
        this.invalidate();
    }

    public final void setForeground(int color) {
        this.setForeground(color, 1.0f);
    }

    public final void setLayerPixelPerSecond(int index, float v, float initialOffset) {
        this.layers[index].setPixelPerSecond(v, initialOffset);
    }

    public final void setPlay(boolean isPlay) {
        this.isPlay = isPlay;
    }

    public final void setSize(int w, int h) {
        // An unchanged size returns early. Otherwise both layers get the new size and a full
        // vertex rebuild is scheduled.
        if (this.width == w) {
            if (this.height == h) {
                return;
            }
        }

        this.width = w;
        this.height = h;
        this.layers[0].setSize(w, h);
        this.layers[1].setSize(w, h);
        this.invalidate();
    }

    /**
     * Both layers receive the texture's pixel size; the vertex steps read it again on the next
     * rebuild.
     */
    public final void setTexture(Texture texture) {
        this.texture = texture;
        int tw = texture.getWidth();
        int th = this.texture.getHeight();
        this.layers[0].setTextureSize(tw, th);
        this.layers[1].setTextureSize(tw, th);
    }

    public final void setBackground(int color, float alpha) {
        // Unlike the foreground, the alpha goes straight into the background vector that is sent
        // to the shader.
        ColorUtils.INSTANCE.colorToVector4(this.backgroundVector, color, (float) alpha);
    }
}
