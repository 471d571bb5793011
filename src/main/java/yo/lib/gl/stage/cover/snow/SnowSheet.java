/*
 * Draws a sheet of textured snowflake quads whose motion is computed in the snow_sheet shader from
 * per-vertex phase, speed and travel values. Changes to size, density, mode, enabled state or
 * showing the sheet drop the cached vertex and index buffers and schedule a ValidateAction. That
 * action rebuilds the buffers through totalUpdateVertices, but only while the sheet is enabled and
 * visible. Each doRender turns wind and a fixed fall speed into a rotation and scroll speed,
 * advances a play clock, and draws indexed triangles. Wind, play and colour changes take effect at
 * render time without rebuilding geometry.
 */
package yo.lib.gl.stage.cover.snow;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;

import rs.lib.mp.Log2;
import app.gfx.GlDisplayObject;
import app.texture.Texture;
import app.util.Strings;

import rs.lib.mp.ContextHolder;
import rs.lib.mp.screen.ScreenInfo;
import rs.lib.mp.action.ValidateAction;

public class SnowSheet extends GlDisplayObject {
    private static final int INDEX_COUNT_PER_QUAD = 6;
    /**
     * Base flake size; after subtracting 2 and scaling by 0.25–1.0, flakes are 1.5–6 pixels before
     * DPI and particleScale.
     */
    private static final int PARTICLE_SIZE = 8;
    /**
     * The texture is split into 16 horizontal tiles; totalUpdateVertices uses the literals 16 and
     * 0.0625 (1/16) for the same split.
     */
    private static final int PARTICLE_TILE_COUNT = 16;
    /**
     * Converts wind speed to pixels per unit in doRender.
     */
    private static final int PIXELS_PER_METER = 40;
    private static final int QUAD_VERTEX_COUNT = 4;
    /**
     * Seven floats per vertex (x, y, u, v, phase, speed, travel), giving the 28-byte stride used
     * in doRender.
     */
    private static final int VERTEX_LENGTH = 7;
    private ShortBuffer myIndexBuffer;
    /**
     * Diagonal of the sheet in pixels; 0 means no geometry is built.
     */
    private int myLength;
    private FloatBuffer myVertexBuffer;
    private final Runnable validate;
    /**
     * Multiplier on flake size, applied only when vertices are rebuilt.
     */
    public float particleScale;
    /**
     * RGBA colour sent to the shader each frame; SnowBox writes its RGB through getColorVector.
     */
    private final float[] myColorVector;
    private float myDensity;
    private float myWindSpeedMs;
    private String myMode;
    private float myDpiScale;
    private boolean myIsPlay;
    private boolean myIsEnabled;
    /**
     * Wall-clock time divided by Log2.timeSpeed at the previous render.
     */
    private long myPrevTime;
    /**
     * Accumulated play time in scaled milliseconds; it does not grow while paused.
     */
    private long myTime;
    /**
     * Keeps uConstant = time*speed - correction continuous across speed changes. Example: at time
     * 1000 a speed change from 100 to 150 adds 50000, so the value stays 100000 instead of jumping
     * to 150000.
     */
    private float myXCorrection;
    private float myLastSpeedPps;
    private ValidateAction myValidateAction;
    private final Texture myTexture;

    public SnowSheet(Texture texture) {
        this.particleScale = 1.0f;
        this.myColorVector = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        this.myDensity = 1.0f;
        this.myWindSpeedMs = 0.0f;
        this.myMode = "snow";
        this.myDpiScale = 1.0f;
        this.myIsPlay = false;
        this.myIsEnabled = true;
        this.myPrevTime = 0L;
        this.myTime = 0L;
        this.myXCorrection = 0.0f;
        this.myLastSpeedPps = 0.0f;
        this.validate = new Runnable() {
            @Override
            public void run() {
                // Disabled or hidden sheets keep null buffers, so doRender draws nothing for them.
                if (myIsEnabled && isVisible()) {
                    totalUpdateVertices();
                }
            }
        };
        this.myPrevTime = (long) ((double) System.currentTimeMillis() / (double) Log2.timeSpeed);
        this.myValidateAction = new ValidateAction(validate, "SnowSheet");
        this.myTexture = texture;
        // Scale relative to a 160 dpi baseline; a 320 dpi screen gives 2.
        this.myDpiScale = ScreenInfo.getDpi() / 160.0f;
    }

    private void createProgramAndUpload() {
        this.shader = this.renderer.getTextureRegistry().load(ContextHolder.INSTANCE.getContext(), this.renderer, "shaders/snow_sheet.glsl", Collections.emptySet());
    }

    /**
     * Both buffers must be nulled, because totalUpdateVertices skips the rebuild while both exist.
     */
    private void invalidate() {
        this.myVertexBuffer = null;
        this.myIndexBuffer = null;
        this.myValidateAction.invalidate();
    }

    /**
     * The flake count grows with the squared diagonal and the density and shrinks with dpiScale
     * squared. Example: length 500, density 1, dpiScale 1 gives ceil(250000*0.005) = 1250 flakes;
     * dpiScale 2 gives ceil(312.5) = 313.
     */
    private void totalUpdateVertices() {
        int length = this.myLength;
        if (length == 0) {
            return;
        }
        if (this.myVertexBuffer != null && this.myIndexBuffer != null) {
            return;
        }
        double rawCount = ((double) (((float) length) * ((float) length))) * 0.005d * ((double) this.myDensity);
        int flakeCount = (int) Math.ceil(rawCount / ((double) (this.myDpiScale * this.myDpiScale)));
        flakeCount = Math.min(flakeCount, MAX_SHORT_INDEXED_QUADS);
        // Each flake is a quad of 4 vertices, VERTEX_LENGTH floats per vertex
        float[] vertices = new float[(flakeCount * QUAD_VERTEX_COUNT * VERTEX_LENGTH)];
        int index = 0;
        for (int flake = 0; flake < flakeCount; flake++) {
            // One random value picks the tile, size and speed together, so larger flakes also fall
            // faster; phase and x position use separate draws.
            float random = (float) Math.random();
            float u0 = ((float) Math.floor(random * 16.0f)) / 16.0f;
            float baseSize = ((float) (Math.ceil(PARTICLE_SIZE) - (2.0d))) * (0.25f + (random * 0.75f));
            float size = (baseSize * this.myDpiScale * this.particleScale) + 2.0f;
            float sheetLength = (float) length;
            // Speed is divided by the travel distance (size + length). Example: random 0.5, size
            // 5.75, length 500 gives 0.45/505750 ≈ 8.9e-7.
            float speed = 1.0f / ((1000.0f * (size + sheetLength)) / ((random * 0.7f) + 0.1f));
            float phase = (float) Math.random();
            float u1 = u0 + 0.0625f;
            // Flakes are spread across -L/2..L/2 around the sheet origin.
            float x0 = (((float) Math.random()) * sheetLength) - (sheetLength / 2.0f);
            // Corners are (x0,0), (x0+size,0), (x0,size) and (x0+size,size); v is 0 on the top row
            // and 1 on the bottom row.
            vertices[index + 0] = x0;
            vertices[index + 1] = 0.0f;
            vertices[index + 2] = u0;
            vertices[index + 3] = 0.0f;
            vertices[index + 4] = phase;
            vertices[index + 5] = speed;
            vertices[index + 6] = sheetLength + size;
            int v1 = 7 + index;
            vertices[index + 7 + 0] = x0 + size;
            vertices[index + 7 + 1] = 0.0f;
            vertices[index + 7 + 2] = u1;
            vertices[index + 7 + 3] = 0.0f;
            vertices[index + 7 + 4] = phase;
            vertices[index + 7 + 5] = speed;
            vertices[index + 7 + 6] = sheetLength + size;
            int v2 = v1 + 7;
            vertices[v2 + 0] = x0;
            vertices[v2 + 1] = size;
            vertices[v2 + 2] = u0;
            vertices[v2 + 3] = 1.0f;
            vertices[v2 + 4] = phase;
            vertices[v2 + 5] = speed;
            vertices[v2 + 6] = sheetLength + size;
            int v3 = v2 + 7;
            vertices[v3 + 0] = x0 + size;
            vertices[v3 + 1] = size;
            vertices[v3 + 2] = u1;
            vertices[v3 + 3] = 1.0f;
            vertices[v3 + 4] = phase;
            vertices[v3 + 5] = speed;
            vertices[v3 + 6] = sheetLength + size;
            // 28 floats per flake, 4 vertices times 7 floats.
            index += 28;
        }
        // Two triangles per quad
        short[] indices = new short[(flakeCount * INDEX_COUNT_PER_QUAD)];
        short vertex = 0;
        int indexCount = 0;
        for (int quad = 0; quad < flakeCount; quad++) {
            // Triangles (0,1,2) and (1,3,2) cover the quad.
            indices[indexCount + 0] = vertex;
            indices[indexCount + 1] = (short) (vertex + 1);
            indices[indexCount + 2] = (short) (vertex + 2);
            indices[indexCount + 3] = (short) (vertex + 1);
            indices[indexCount + 4] = (short) (vertex + 3);
            indices[indexCount + 5] = (short) (vertex + 2);
            indexCount += INDEX_COUNT_PER_QUAD;
            vertex += QUAD_VERTEX_COUNT;
        }
        ByteOrder nativeOrder = ByteOrder.nativeOrder();
        // Two bytes per short in native order for GL; the position is reset so GL reads from the
        // start.
        this.myIndexBuffer = ByteBuffer.allocateDirect(indexCount * 2).order(nativeOrder).asShortBuffer();
        this.myIndexBuffer.put(indices);
        this.myIndexBuffer.position(0);
        // index now equals the float count, at four bytes each.
        this.myVertexBuffer = ByteBuffer.allocateDirect(index * 4).order(nativeOrder).asFloatBuffer();
        this.myVertexBuffer.put(vertices);
        this.myVertexBuffer.position(0);
    }

    @Override
    protected void doDispose() {
        // Disabling first drops the buffers, then any pending validation is cancelled before the
        // action is released.
        setEnabled(false);
        this.myValidateAction.cancel();
        this.myValidateAction.dispose();
        this.myValidateAction = null;
        super.doDispose();
    }

    @Override
    public void doInit() {
        createProgramAndUpload();
        invalidate();
    }

    @Override
    public void doRender(float[] concatMatrix) {
        // Nothing is drawn until both buffers exist and the texture has loaded.
        if (this.myVertexBuffer != null) {
            if (this.myIndexBuffer == null || !this.myTexture.isLoaded()) {
                return;
            }
            this.myTexture.bind(0);
            this.shader.useProgram();
            this.shader.setMatrix4("uMVMatrix", concatMatrix, 1);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // Example: dpiScale 1 and wind 2 m/s give 80 and 112, so the speed is sqrt(18944) ≈
            // 137.6 and the sheet tilts by atan2(-80, 112).
            float windSpeed = this.myWindSpeedMs * PIXELS_PER_METER * this.myDpiScale;
            float fallSpeed = this.myDpiScale * 112.0f;
            float speed = (float) Math.sqrt((windSpeed * windSpeed) + (fallSpeed * fallSpeed));
            setRotation((float) Math.atan2((double) (-windSpeed), (double) fallSpeed));
            long currentTimeMillis = (long) ((double) System.currentTimeMillis() / (double) Log2.timeSpeed);
            // While paused the delta is 0, so myTime and uConstant stay fixed.
            if (!this.myIsPlay) {
                currentTimeMillis = this.myPrevTime;
            }
            int delta = (int) (currentTimeMillis - this.myPrevTime);
            this.myPrevTime = currentTimeMillis;
            this.myTime = this.myTime + ((long) delta);
            float lastSpeed = this.myLastSpeedPps;
            if (lastSpeed != speed) {
                this.myLastSpeedPps = speed;
                this.myXCorrection += ((float) this.myTime) * (speed - lastSpeed);
            }
            float[] color = this.myColorVector;
            this.shader.setFloat("uConstant", (((float) this.myTime) * speed) - this.myXCorrection);
            this.shader.setVector4("uColor", new float[]{color[0], color[1], color[2], color[3]}, 1);
            GLES20.glEnableVertexAttribArray(0);
            GLES20.glEnableVertexAttribArray(1);
            GLES20.glEnableVertexAttribArray(2);
            // Attribute 0 is the position (offset 0), attribute 1 is uv (offset 2) and attribute 2
            // is phase, speed and travel (offset 4), all with a 28-byte stride.
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 28, ((Buffer) this.myVertexBuffer).position(0));
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 28, ((Buffer) this.myVertexBuffer).position(2));
            GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 28, ((Buffer) this.myVertexBuffer).position(4));
            // The index buffer capacity is 6 indices per flake.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, this.myIndexBuffer);
            GLES20.glDisableVertexAttribArray(0);
            GLES20.glDisableVertexAttribArray(1);
            GLES20.glDisableVertexAttribArray(2);
        }
    }

    /**
     * Returns the live array, not a copy.
     */
    public float[] getColorVector() {
        return this.myColorVector;
    }

    public boolean getEnabled() {
        return this.myIsEnabled;
    }

    /**
     * Density changes the flake count, so the geometry is rebuilt.
     */
    public void setDensity(float density) {
        if (this.myDensity == density) {
            return;
        }
        this.myDensity = density;
        invalidate();
    }

    public void setEnabled(boolean enabled) {
        if (this.myIsEnabled == enabled) {
            return;
        }
        this.myIsEnabled = enabled;
        invalidate();
    }

    public void setMode(String mode) {
        if (Strings.equalsSafe(this.myMode, mode)) {
            return;
        }
        this.myMode = mode;
        invalidate();
    }

    /**
     * Affects only the render clock; no rebuild.
     */
    public void setPlay(boolean play) {
        if (this.myIsPlay == play) {
            return;
        }
        this.myIsPlay = play;
    }

    public void setSize(int width, int height) {
        // Stores the diagonal so the rotated sheet still covers the area; 300x400 gives 500.
        int length = (int) Math.sqrt((double) ((width * width) + (height * height)));
        if (this.myLength == length) {
            return;
        }
        this.myLength = length;
        invalidate();
    }

    @Override
    public void setVisible(boolean visible) {
        if (isVisible() == visible) {
            return;
        }
        super.setVisible(visible);
        // Showing forces a rebuild because validation skips hidden sheets; hiding leaves the
        // buffers as they are.
        if (visible) {
            invalidate();
        }
    }

    /**
     * Read only in doRender, so no rebuild is needed.
     */
    public void setWindSpeedMs(float speedMs) {
        if (this.myWindSpeedMs == speedMs) {
            return;
        }
        this.myWindSpeedMs = speedMs;
    }
}
