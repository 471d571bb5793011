/*
 * Base class for display objects that draw themselves with OpenGL ES. GL setup is lazy: the first
 * render calls init, which stores the renderer, subscribes to its dropped event and runs the
 * subclass's doInit. When the surface is dropped, the flag is cleared so the next render runs init
 * again. Each render optionally enables a scissor clip and combines the world transform with the
 * renderer's cached matrix. It then expands the result to 4x4, transposes it, multiplies it by the
 * projection and passes the product to doRender.
 */
package app.gfx;

import android.opengl.GLES20;
import android.opengl.Matrix;

import kotlin.UninitializedPropertyAccessException;
import kotlin.math.MathKt;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.MatrixMath;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.gl.shader.ShaderProgram;

public abstract class GlDisplayObject extends DisplayObject {
    /** Quads of 4 vertices that unsigned short indices can address: 65536 vertices, 16384 quads. */
    protected static final int MAX_SHORT_INDEXED_QUADS = 65536 / 4;

    /**
     * Set on first render through init, and read through getRenderer, which throws while it is
     * still null.
     */
    public StageRenderer renderer;
    /**
     * True from init until drop; while false, render calls init before drawing.
     */
    private boolean isGlInitialized;
    protected ShaderProgram shader;
    /**
     * Scratch matrices reused on every render instead of allocating new ones per frame.
     */
    private final float[] tempTransform = MatrixMath.INSTANCE.createMatrix();
    private final float[] transpose = new float[16];
    private final float[] transform4 = new float[16];

    /**
     * Clears the initialised flag and unsubscribes, so resources are rebuilt through doInit on the
     * next render.
     */
    private final EventListener<Object> onSurfaceDropped = new EventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            drop();
        }
    };

    public final StageRenderer getRenderer() {
        StageRenderer stageRenderer = this.renderer;
        if (stageRenderer != null) {
            return stageRenderer;
        }
        throw new UninitializedPropertyAccessException("renderer");
    }

    public final void setRenderer(StageRenderer stageRenderer) {
        this.renderer = stageRenderer;
    }

    @Override
    protected void doDispose() {
        // Only an initialised object holds a shader and a listener subscription to release.
        if (this.isGlInitialized) {
            getRenderer().getTextureRegistry().release(this.shader, true);
            this.shader = null;
            drop();
        }
    }

    public final void render(StageRenderer stageRenderer, float[] projMatrix) {
        if (!this.isGlInitialized) {
            init(stageRenderer);
        }

        // Falls back to the object's world clip rectangle when the renderer gives no stage root.
        Rectangle rootClipRect = stageRenderer.stageRoot;
        if (rootClipRect == null) {
            rootClipRect = getWorldClipRect();
        }
        if (rootClipRect == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // A zero-area rectangle means no clipping, and the scissor test stays off.
        boolean isClip = rootClipRect.getArea() > 0.0f;
        if (isClip ) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            double scaleY = stageRenderer.getProjectionMatrix()[5];
            // GL scissor y counts from the bottom, so the viewport height is recovered from the
            // projection's y scale, assumed to be -2/height. For example, [5] = -0.0025 gives 800,
            // and a rect with y=100, h=50 becomes scissor y 800-100-50 = 650.
            int pvH = (int) MathKt.roundToInt(-2.0/scaleY);
            int x = (int) rootClipRect.getX();
            int y = (int) rootClipRect.getY();
            int w = (int) rootClipRect.getWidth();
            int h = (int) rootClipRect.getHeight();
            GLES20.glScissor(x, (pvH -y) - h, w, h);
        }
        float[] m = getWorldTransform();

        float[] matrixCache = stageRenderer.matrixCache;
        if (matrixCache != null) {
            float[] tt = this.tempTransform;
            if (matrixCache == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // Premultiplies the six-float affine world transform by the renderer's cached affine
            // matrix, with translation in entries 2 and 5.
            tt[0] = (matrixCache[0] * m[0]) + (matrixCache[1] * m[3]);
            tt[1] = (matrixCache[0] * m[1]) + (matrixCache[1] * m[4]);
            tt[2] = (matrixCache[0] * m[2]) + (matrixCache[1] * m[5]) + matrixCache[2];
            tt[3] = (matrixCache[3] * m[0]) + (matrixCache[4] * m[3]);
            tt[4] = (matrixCache[3] * m[1]) + (matrixCache[4] * m[4]);
            tt[5] = (matrixCache[3] * m[2]) + (matrixCache[4] * m[5]) + matrixCache[5];
            m = tt;
        }

        MatrixMath.INSTANCE.toMatrix4(m, this.transform4);

        // transpose the 4x4 transform before combining it with the projection matrix
        Matrix.transposeM(this.transpose, 0, this.transform4, 0);
        // The transposed source is kept in transpose, so transform4 can be overwritten with
        // projection × transform.
        Matrix.multiplyMM(this.transform4, 0, projMatrix, 0, this.transpose, 0);
        this.doRender(transform4);
        // Matches the enable above, so the scissor test does not leak into later draws.
        if (isClip) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
    }

    /**
     * The renderer is stored before doInit, so subclasses can call getRenderer inside it.
     */
    private final void init(StageRenderer renderer) {
        this.isGlInitialized = true;
        renderer.droppedEvent.add(onSurfaceDropped);
        setRenderer(renderer);
        doInit();
    }

    private final void drop() {
        this.isGlInitialized = false;
        getRenderer().droppedEvent.remove(onSurfaceDropped);
    }

    /**
     * Called on the first render after construction, and again after each surface drop.
     */
    protected abstract void doInit();

    /**
     * Receives the combined projection and object transform as a 4x4 GL matrix.
     */
    protected abstract void doRender(float[] concatMatrix);

    protected final boolean isGlInitialized() {
        return isGlInitialized;
    }

    /**
     * Clearing the flag makes the next render run init again, including doInit and the listener
     * subscription.
     */
    protected final void setGlInitialized(boolean initialized) {
        this.isGlInitialized = initialized;
    }

}
