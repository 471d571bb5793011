/*
 * Turns a display tree into GL draws. render() walks the tree depth first, addQuad() writes each
 * sprite's four transformed vertices into a float array, and flush() copies the queued quads into
 * a direct buffer and draws them with the fixed index buffer and the sprite shader. A run of quads
 * ends on a texture change, a full buffer, a clip rectangle or a GL display object, so tree order
 * stays drawing order. startFrame() must run once per frame to move the counters into the
 * last-frame values.
 */
package rs.lib.mp.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;
import java.util.List;

import app.gfx.GlDisplayObject;
import app.texture.Texture;
import rs.lib.mp.ContextHolder;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.gl.shader.ShaderProgram;

/**
 * Draws a display tree: sprites are collected as quads into a vertex buffer and drawn with one
 * call per run of quads sharing a texture; GL display objects draw themselves between runs.
 * Counts the draw calls and quads of the frame.
 */
public final class RenderBatch {
    /** Quads per draw call at most. */
    public static final int CAPACITY = 2000;
    /** Floats per vertex: x, y, u, v, light rgba, cover rgba. */
    private static final int VERTEX_SIZE = 12;
    private static final String SHADER_PATH = "shaders/sprite.glsl";

    private final StageRenderer renderer;
    /**
     * 96000 floats: 2000 quads, 4 vertices each, 12 floats per vertex.
     */
    private final float[] vertices = new float[CAPACITY * 4 * VERTEX_SIZE];
    private final FloatBuffer vertexBuffer;
    private final ShortBuffer indexBuffer;
    private final float[] uv = new float[4];
    private ShaderProgram shader;
    private Texture whiteTexture;
    private rs.lib.mp.gl.BaseTexture currentTexture;
    private int quadCount;
    private int drawCallCount;
    private int frameQuadCount;
    private int batchSize;
    private int lastDrawCallCount;

    public RenderBatch(StageRenderer renderer) {
        this.renderer = renderer;
        // Direct and in native byte order, as client-side arrays for glVertexAttribPointer need;
        // four bytes per float.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        short[] indices = new short[CAPACITY * 6];
        // Quad k uses vertices 4k to 4k+3 as the triangles (0,1,2) and (0,2,3); for k = 1 the six
        // indices are 4,5,6,4,6,7. The largest index, 7999, fits in a short.
        for (int i = 0, v = 0; i < indices.length; i += 6, v += 4) {
            indices[i] = (short) v;
            indices[i + 1] = (short) (v + 1);
            indices[i + 2] = (short) (v + 2);
            indices[i + 3] = (short) v;
            indices[i + 4] = (short) (v + 2);
            indices[i + 5] = (short) (v + 3);
        }
        indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        // The index data never changes after this; flush() only rewinds it.
        indexBuffer.put(indices).position(0);
    }

    /** Quads drawn in the last complete frame. */
    public int getBatchSize() {
        return batchSize;
    }

    /** Draw calls of the last complete frame. */
    public int getDrawCallCount() {
        return lastDrawCallCount;
    }

    public void startFrame() {
        // Moves the finished frame's counts into the values the getters report, then restarts
        // counting.
        batchSize = frameQuadCount;
        lastDrawCallCount = drawCallCount;
        frameQuadCount = 0;
        drawCallCount = 0;
    }

    /** Counts of the frame being drawn. */
    public int getFrameQuadCount() {
        return frameQuadCount;
    }

    public int getFrameDrawCallCount() {
        return drawCallCount;
    }

    /** Queues the visible subtree of dob for drawing. */
    public void render(DisplayObject dob) {
        // A hidden or fully transparent object skips its whole subtree, children included.
        if (!dob.isVisible() || dob.getAlpha() <= 0f) {
            return;
        }
        if (dob instanceof GlDisplayObject) {
            // Queued quads are drawn first so the GL object lands above whatever comes before it
            // in the tree.
            flush();
            ((GlDisplayObject) dob).render(renderer, renderer.getProjectionMatrix());
            drawCallCount++;
            // Clearing currentTexture makes the next sprite start a fresh run after the GL object
            // has drawn.
            renderer.resetRenderState();
            currentTexture = null;
            return;
        }
        if (dob instanceof Sprite) {
            addQuad((Sprite) dob);
        }
        if (dob instanceof DisplayContainer) {
            Rectangle clip = dob.getClipRect();
            // A clip rectangle of area 0 means no clipping rather than clipping everything away.
            boolean clipping = clip != null && clip.getArea() > 0f;
            boolean outerScissor = false;
            int[] outerBox = null;
            if (clipping) {
                // Quads queued outside the clip must be drawn before the scissor changes.
                flush();
                outerBox = new int[4];
                // The enclosing scissor state is saved so that nested clips can restore it after
                // their children.
                outerScissor = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST);
                GLES20.glGetIntegerv(GLES20.GL_SCISSOR_BOX, outerBox, 0);
                Rectangle world = dob.getWorldClipRect();
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                // GL puts the scissor origin at the bottom left, so y is flipped: with a renderer
                // height of 800 and a world clip at y 100 with height 200, the box starts at 500.
                GLES20.glScissor((int) world.getX(), (int) (renderer.getHeight() - world.getY() - world.getHeight()),
                        (int) world.getWidth(), (int) world.getHeight());
            }
            List<DisplayObject> children = ((DisplayContainer) dob).getChildren();
            for (int i = 0; i < children.size(); i++) {
                render(children.get(i));
            }
            if (clipping) {
                // The children's quads are drawn while this clip's scissor still holds.
                flush();
                if (outerScissor) {
                    // Returns to the enclosing container's box.
                    GLES20.glScissor(outerBox[0], outerBox[1], outerBox[2], outerBox[3]);
                } else {
                    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                }
            }
        }
    }

    private void addQuad(Sprite sprite) {
        sprite.validateColorTransform();
        SubTexture subTexture = sprite.getSubTexture();
        // A sprite without a sub texture is drawn with the shared 1x1 texture, so untextured
        // sprites can still batch together.
        rs.lib.mp.gl.BaseTexture texture = subTexture != null ? subTexture.getTexture() : getWhiteTexture();
        // A run ends when the texture changes or 2000 quads are queued; flush() does nothing when
        // no quads are queued.
        if (texture != currentTexture || quadCount == CAPACITY) {
            flush();
            currentTexture = texture;
        }
        if (subTexture != null) {
            // Fills uv, which the loop reads as u from indices 0 and 2 and as v from indices 1 and
            // 3.
            subTexture.getUv(uv);
        } else {
            // The full 0..1 range of the texture.
            uv[0] = 0f;
            uv[1] = 0f;
            uv[2] = 1f;
            uv[3] = 1f;
        }
        // m is read as the first two rows of an affine transform: x' = m0*x + m1*y + m2 and y' =
        // m3*x + m4*y + m5.
        float[] m = sprite.getWorldTransform();
        // v holds four x, y pairs, one per corner.
        float[] v = sprite.getVertices();
        float[] lights = sprite.getLights();
        float[] covers = sprite.getCovers();
        float alpha = sprite.getWorldAlpha();
        // Each quad takes 48 floats, so quad 3 starts at float 144.
        int offset = quadCount * 4 * VERTEX_SIZE;
        for (int i = 0; i < 4; i++) {
            float x = v[i * 2];
            float y = v[i * 2 + 1];
            int o = offset + i * VERTEX_SIZE;
            vertices[o] = m[0] * x + m[1] * y + m[2];
            vertices[o + 1] = m[3] * x + m[4] * y + m[5];
            // Corners get uv as 0 (u0,v0), 1 (u1,v0), 2 (u1,v1) and 3 (u0,v1), matching the index
            // order.
            vertices[o + 2] = i == 0 || i == 3 ? uv[0] : uv[2];
            vertices[o + 3] = i < 2 ? uv[1] : uv[3];
            int c = i * 4;
            // Premultiplied alpha: the colours are scaled by the alpha too.
            vertices[o + 4] = lights[c] * alpha;
            vertices[o + 5] = lights[c + 1] * alpha;
            vertices[o + 6] = lights[c + 2] * alpha;
            vertices[o + 7] = lights[c + 3] * alpha;
            vertices[o + 8] = covers[c] * alpha;
            vertices[o + 9] = covers[c + 1] * alpha;
            vertices[o + 10] = covers[c + 2] * alpha;
            vertices[o + 11] = covers[c + 3] * alpha;
        }
        quadCount++;
        frameQuadCount++;
    }

    /** Draws the queued quads. */
    public void flush() {
        if (quadCount == 0) {
            return;
        }
        // Program, matrix and texture are set on every flush, so a run does not depend on GL state
        // left by earlier draws.
        ShaderProgram program = getShader();
        program.useProgram();
        program.setMatrix4("uMVMatrix", renderer.getProjectionMatrix(), 1);
        currentTexture.bind(0);
        vertexBuffer.position(0);
        // Only the filled part of the array is copied.
        vertexBuffer.put(vertices, 0, quadCount * 4 * VERTEX_SIZE);
        int stride = VERTEX_SIZE * 4;
        // Three 4-float attributes share one 48-byte stride: attribute 0 at float 0 (x, y, u, v),
        // attribute 1 at float 4 (light) and attribute 2 at float 8 (cover).
        for (int a = 0; a < 3; a++) {
            vertexBuffer.position(a * 4);
            GLES20.glEnableVertexAttribArray(a);
            GLES20.glVertexAttribPointer(a, 4, GLES20.GL_FLOAT, false, stride, vertexBuffer);
        }
        indexBuffer.position(0);
        // Six indices per quad, so 10 quads draw 60 indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, quadCount * 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        for (int a = 0; a < 3; a++) {
            // The attribute arrays are turned off again so later draws start without them.
            GLES20.glDisableVertexAttribArray(a);
        }
        drawCallCount++;
        quadCount = 0;
    }

    private ShaderProgram getShader() {
        if (shader == null) {
            // Loaded through the renderer's shader cache with no macros; dispose() gives it back.
            shader = renderer.getTextureRegistry().load(ContextHolder.INSTANCE.getContext(), renderer, SHADER_PATH,
                    Collections.emptySet());
        }
        return shader;
    }

    private Texture getWhiteTexture() {
        if (whiteTexture == null) {
            // Built once, on the first untextured sprite, as a 1x1 four-component texture from a
            // direct buffer.
            ByteBuffer white = ByteBuffer.allocateDirect(4);
            white.put(new byte[]{-1, -1, -1, -1}).position(0);
            whiteTexture = new Texture(renderer.getRenderController(), 1, 1, 4, white, 0);
            whiteTexture.setName("white");
        }
        return whiteTexture;
    }

    /** Releases the shader and the white texture. */
    public void dispose() {
        // Any queued quads are dropped, not drawn.
        quadCount = 0;
        if (shader != null) {
            renderer.getTextureRegistry().release(shader, true);
            shader = null;
        }
        if (whiteTexture != null) {
            whiteTexture.dispose();
            whiteTexture = null;
        }
        currentTexture = null;
    }
}
