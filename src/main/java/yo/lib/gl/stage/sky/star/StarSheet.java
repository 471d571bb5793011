/*
 * Renders a field of randomly placed twinkling stars as textured quads in one indexed draw call.
 * Stars are generated lazily: setters call invalidate(), the ValidateAction later runs validate,
 * and updateVertices() appends stars only for the rows between the height already filled and the
 * current height, enlarging direct vertex and index buffers. A width, density or texture change
 * empties the buffers and restarts filling from row zero. doRender binds the texture and shader,
 * points five vertex attributes into the interleaved buffer and passes time, blink period and
 * alpha to the shader.
 */
package yo.lib.gl.stage.sky.star;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;

import rs.lib.mp.Log2;
import app.gfx.GlDisplayObject;
import app.texture.Texture;

import rs.lib.mp.ContextHolder;
import rs.lib.mp.action.ValidateAction;
import rs.lib.mp.screen.ScreenInfo;
public class StarSheet extends GlDisplayObject {

    private static final int QUAD_VERTEX_COUNT = 4;

    /**
     * Floats per vertex: x, y, u, v, blink offset t0, blink period t and luminance.
     */
    private static final int VERTEX_LENGTH = 7;

    private static final int INDEX_COUNT_PER_QUAD = 6;

    private int myWidth;

    private int myHeight;

    /**
     * Height in pixels already covered by stars; updateVertices fills from here up to myHeight.
     */
    private int myFilledHeight;

    /**
     * The screen dpi scale divided by 560; the star count is divided by its square, so a larger
     * scale gives fewer stars per pixel.
     */
    private float myDpiScale;

    private float myDensity;

    private Texture myTexture;

    private FloatBuffer myVertexBuffer;

    private ShortBuffer myIndexBuffer;

    private boolean myIsEnabled;

    private float myAlpha;

    private final Runnable validate = new Runnable() {
        @Override
        public void run() {
            // Work is skipped while disabled or hidden; setEnabled and setVisible(true) invalidate
            // again so it runs later.
            if (!myIsEnabled || !isVisible()) {
                return;
            }
            updateVertices();
        }
    };

    private ValidateAction myValidateAction;

    public boolean play;

    public StarSheet() {
        super();
        myDensity = 1.0f;
        myDpiScale = 1.0f;
        myFilledHeight = 0;
        myValidateAction = new ValidateAction(validate, "StarSheet");
        myDpiScale = ScreenInfo.getDpiScale() / 560.0f;
        myIsEnabled = true;
        myAlpha = 1.0f;
        play = false;
    }

    private void createProgramAndUpload() {
        shader = renderer.getTextureRegistry().load(ContextHolder.INSTANCE.getContext(), renderer, "shaders/star_sheet.glsl", Collections.emptySet());
    }

    private void invalidate() {
        myValidateAction.invalidate();
    }

    private void totalInvalidate() {
        // A zero filled height plus null buffers makes the next validation rebuild every star from
        // row 0.
        myFilledHeight = 0;
        myVertexBuffer = null;
        myIndexBuffer = null;
        invalidate();
    }

    // Adds stars for the rows that are not filled yet and appends them to the buffers.
    private void updateVertices() {
        if (myWidth == 0) {
            return;
        }
        int delta = myHeight - myFilledHeight;
        double area = delta * myWidth;
        // A shrunk height gives a negative area; the existing stars are kept and nothing is added.
        if (area < 0) {
            return;
        }
        // Example: width 1000 and 500 new rows give 500000 * 0.002 = 1000 stars at density 1 and
        // dpi scale 1; a dpi scale of 2 gives 250.
        int count = (int) Math.ceil((area * 0.002 * myDensity) / (myDpiScale * myDpiScale));
        // The stars already in the buffer count against the short index limit.
        int filledCount = myVertexBuffer == null ? 0 : myVertexBuffer.capacity() / (QUAD_VERTEX_COUNT * VERTEX_LENGTH);
        // Once the buffers hold the maximum, count becomes zero here and no more stars are added.
        count = Math.min(count, MAX_SHORT_INDEXED_QUADS - filledCount);
        if (count == 0) {
            return;
        }
        float[] verts = new float[count * QUAD_VERTEX_COUNT * VERTEX_LENGTH];
        int i = 0;
        for (int j = 0; j < count; j++) {
            // Each star gets an integer x and a y between -(filled + delta - 1) and -filled, so
            // new rows stack upward from the sheet origin.
            double x = (int) Math.floor(Math.random() * myWidth);
            float x1 = (float) x;
            double y = -myFilledHeight - (int) Math.floor(Math.random() * delta);
            float y1 = (float) y;
            float periodFactor = (float) Math.random();
            float offsetFactor = (float) Math.random();
            // The blink period is 15000 to 30000, cut to a whole number; t0 is a random offset
            // within that period.
            float t = (int) ((periodFactor * 15.0f + 15.0f) * 1000.0f);
            float t0 = offsetFactor * t;
            // The quad side s ranges from 0.5 to about 1.49 pixels.
            float s = (float) (0.5 + Math.random() * 0.99f);
            // Stars whose offset factor is 0.95 or more, about one in twenty, get full luminance;
            // the rest get 0.3 to 1.0.
            float lum = offsetFactor < 0.95f ? (float) (Math.random() * 0.7f + 0.3f) : 1.0f;
            // The vertex order is (x, y), (x + s, y), (x, y + s), (x + s, y + s) with matching 0/1
            // texture coordinates, and the index loop depends on it.
            verts[i + 0] = x1;
            verts[i + 1] = y1;
            verts[i + 2] = 0.0f;
            verts[i + 3] = 0.0f;
            verts[i + 4] = t0;
            verts[i + 5] = t;
            verts[i + 6] = lum;
            i += VERTEX_LENGTH;
            verts[i + 0] = x1 + s;
            verts[i + 1] = y1;
            verts[i + 2] = 1.0f;
            verts[i + 3] = 0.0f;
            verts[i + 4] = t0;
            verts[i + 5] = t;
            verts[i + 6] = lum;
            i += VERTEX_LENGTH;
            verts[i + 0] = x1;
            verts[i + 1] = y1 + s;
            verts[i + 2] = 0.0f;
            verts[i + 3] = 1.0f;
            verts[i + 4] = t0;
            verts[i + 5] = t;
            verts[i + 6] = lum;
            i += VERTEX_LENGTH;
            verts[i + 0] = x1 + s;
            verts[i + 1] = y1 + s;
            verts[i + 2] = 1.0f;
            verts[i + 3] = 1.0f;
            verts[i + 4] = t0;
            verts[i + 5] = t;
            verts[i + 6] = lum;
            i += VERTEX_LENGTH;
        }
        short[] indx = new short[count * INDEX_COUNT_PER_QUAD];
        // New indices continue after the vertices already in the buffer.
        int startIndex;
        if (myVertexBuffer != null) {
            // Example: 10 stored stars hold 280 floats, and 280 / 7 = 40, so the first new quad
            // uses indices 40 to 43.
            startIndex = (short) (myVertexBuffer.capacity() / VERTEX_LENGTH);
        } else {
            startIndex = 0;
        }
        int id = 0;
        for (int j = 0; j < count; j++) {
            // Two triangles per quad, (0, 1, 2) and (1, 3, 2), split along the diagonal from
            // vertex 1 to vertex 2.
            indx[id + 0] = (short) (startIndex + 0);
            indx[id + 1] = (short) (startIndex + 1);
            indx[id + 2] = (short) (startIndex + 2);
            indx[id + 3] = (short) (startIndex + 1);
            indx[id + 4] = (short) (startIndex + 3);
            indx[id + 5] = (short) (startIndex + 2);
            id += INDEX_COUNT_PER_QUAD;
            startIndex += QUAD_VERTEX_COUNT;
            startIndex = (short) startIndex;
        }
        ByteOrder byteOrder = ByteOrder.nativeOrder();
        if (myVertexBuffer == null) {
            // Each buffer's capacity equals its contents exactly; the index offsets and the draw
            // call use capacity as the count.
            myVertexBuffer = ByteBuffer.allocateDirect(4 * verts.length).order(byteOrder).asFloatBuffer();
        } else {
            myVertexBuffer.position(0);
            int length = myVertexBuffer.capacity();
            // Direct buffers cannot grow, so the old contents are copied out and written into a
            // new buffer sized for old plus new data before the new stars are appended.
            float[] prevVerts = new float[length];
            myVertexBuffer.position(0);
            myVertexBuffer.get(prevVerts);
            myVertexBuffer = ByteBuffer.allocateDirect(4 * (length + verts.length)).order(byteOrder).asFloatBuffer();
            myVertexBuffer.position(0);
            myVertexBuffer.put(prevVerts);
        }
        myVertexBuffer.put(verts);
        myVertexBuffer.position(0);
        if (myIndexBuffer == null) {
            myIndexBuffer = ByteBuffer.allocateDirect(2 * indx.length).order(byteOrder).asShortBuffer();
        } else {
            myIndexBuffer.position(0);
            int length = myIndexBuffer.capacity();
            short[] prevInd = new short[length];
            myIndexBuffer.position(0);
            myIndexBuffer.get(prevInd);
            myIndexBuffer = ByteBuffer.allocateDirect(2 * (length + indx.length)).order(byteOrder).asShortBuffer();
            myIndexBuffer.position(0);
            myIndexBuffer.put(prevInd);
        }
        myIndexBuffer.put(indx);
        myIndexBuffer.position(0);
        // The filled height is raised only after both buffers hold the new stars, so the next call
        // fills just the rows beyond this height.
        myFilledHeight = myFilledHeight + delta;
    }

    @Override
    protected void doDispose() {
        myValidateAction.cancel();
        myValidateAction.dispose();
        myValidateAction = null;
        myTexture = null;
        super.doDispose();
    }

    @Override
    public void doInit() {
        createProgramAndUpload();
        // Queues the first vertex build once the shader is loaded.
        invalidate();
    }

    @Override
    public void doRender(float[] parentMatrix) {
        // Nothing is drawn until a validation has built both buffers and the texture has finished
        // loading.
        if (myVertexBuffer == null) {
            return;
        }
        if (myIndexBuffer == null) {
            return;
        }
        if (!myTexture.isLoaded()) {
            return;
        }

        myTexture.bind(0);
        shader.use();
        shader.setMatrix4("uMVMatrix", parentMatrix, 1);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glEnableVertexAttribArray(3);
        GLES20.glEnableVertexAttribArray(4);
        // The stride is 28 bytes; each position(n) call shifts the float offset, so attribute 0
        // reads x, y, attribute 1 reads u, v, and attributes 2, 3 and 4 read t0, t and luminance.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(0));
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(2));
        GLES20.glVertexAttribPointer(2, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(4));
        GLES20.glVertexAttribPointer(3, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(5));
        GLES20.glVertexAttribPointer(4, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(6));
        // Time wraps every hour, keeping the value small; Log2.timeScale speeds or slows
        // blinking.
        long time = (long) ((double) System.currentTimeMillis() / Log2.timeScale) % 3600000;
        this.shader.setFloat("uTime", time);
        this.shader.setFloat("uBlinkPeriod", (long) (1000));
        this.shader.setFloat("uAlpha", myAlpha);
        // The index count is the whole index buffer, six per star.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(2);
        GLES20.glDisableVertexAttribArray(3);
        GLES20.glDisableVertexAttribArray(4);
    }

    /**
     * 	Get whether enabled.
     */
    public boolean getEnabled() {
        return myIsEnabled;
    }

    @Override
    public void setAlpha(float value) {
        myAlpha = value;
    }

    @Override
    public float getAlpha() {
        return myAlpha;
    }

    /**
     *  Set the star density factor.
     *
     * 	@param density	new value
     */
    public void setDensity(float density) {
        if (myDensity == density) {
            return;
        }
        myDensity = density;
        // Density changes the number of stars per area, so all stars are regenerated.
        totalInvalidate();
    }

    /**
     * 	Set whether enabled
     *
     * 	@param enabled New value
     */
    public void setEnabled(boolean enabled) {
        if (myIsEnabled == enabled) {
            return;
        }
        myIsEnabled = enabled;
        invalidate();
    }

    /**
     * 	Set rectangle size in pixels; a width change clears all existing vertices
     *
     * 	@param width		New width
     * 	@param height	New height
     */
    public void setSize(int width, int height) {
        // A height-only change keeps the existing stars; the next validation adds rows for any
        // extra height.
        if (myWidth == width && myHeight == height) {
            return;
        }

        if (myWidth != width) {
            myWidth = width;
            totalInvalidate();
        }
        myHeight = height;
        invalidate();
    }

    /**
     * 	Set star texture; a new texture clears all existing vertices
     *
     * 	@param texture	New texture
     */
    public void setTexture(Texture texture) {
        if (myTexture == texture) {
            return;
        }
        myTexture = texture;
        totalInvalidate();
    }

    /**
     * 	Set whether visible.
     *
     * 	@param visible New value
     */
    @Override
    public void setVisible(boolean visible) {
        // Only a change from hidden to visible invalidates, so validation skipped while hidden
        // runs again.
        if (this.isVisible() == visible) {
            return;
        }
        super.setVisible(visible);
        if (visible) {
            invalidate();
        }
    }
}
