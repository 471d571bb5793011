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
import rs.lib.mp.gl.shader.ShaderProgram;
import rs.lib.mp.screen.ScreenInfo;
import rs.lib.mp.action.ValidateAction;

/**
 * A GL display object that draws all snowflakes as textured quads in a single draw call. The
 * vertex and index buffers are rebuilt lazily whenever size, density, mode, enabled state or
 * visibility changes.
 */
public class SnowSheet extends GlDisplayObject {
    private static final int INDEX_COUNT_PER_QUAD = 6;
    private static final int PARTICLE_SIZE = 8;
    private static final int PARTICLE_TILE_COUNT = 16;
    private static final int PIXELS_PER_METER = 40;
    private static final int QUAD_VERTEX_COUNT = 4;
    private static final int VERTEX_LENGTH = 7;
    private ShortBuffer myIndexBuffer;
    private int myLength;
    private FloatBuffer myVertexBuffer;
    private final Runnable validate;
    public float particleScale;
    private final float[] myColorVector;
    private float myDensity;
    private float myWindSpeedMs;
    private String myMode;
    private float myDpiScale;
    private boolean myIsPlay;
    private boolean myIsEnabled;
    private long myPrevTime;
    private long myTime;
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
        // Buffers are only rebuilt while the sheet is enabled and visible, so hidden snow costs no
        // allocation.
        this.validate = new Runnable() {
            @Override
            public void run() {
                if (myIsEnabled && isVisible()) {
                    totalUpdateVertices();
                }
            }
        };
        // Time is divided by the logger's time speed, so animation follows the scaled clock rather
        // than wall time.
        this.myPrevTime = (long) ((double) System.currentTimeMillis() / (double) Log2.timeSpeed);
        this.myValidateAction = new ValidateAction(validate, "SnowSheet");
        this.myTexture = texture;
        // The scale is relative to 160 dpi. It is used to shrink the flake count and grow flake
        // size and speed on denser screens.
        this.myDpiScale = ScreenInfo.getDpi() / 160.0f;
    }

    private void createProgramAndUpload() {
        this.shader = this.renderer.getTextureRegistry().load(ContextHolder.INSTANCE.getContext(), this.renderer, "shaders/snow_sheet.glsl", Collections.emptySet());
    }

    /**
     * Dropping both buffers makes doRender draw nothing until the deferred validation rebuilds
     * them.
     */
    private void invalidate() {
        this.myVertexBuffer = null;
        this.myIndexBuffer = null;
        this.myValidateAction.invalidate();
    }

    private void totalUpdateVertices() {
        int i = this.myLength;
        if (i == 0) {
            return;
        }
        // An early return when both buffers exist keeps repeated validations from regenerating
        // them with new random flakes.
        if (this.myVertexBuffer != null && this.myIndexBuffer != null) {
            return;
        }
        // The flake count grows with the square of the diagonal and with density, and shrinks with
        // the square of the dpi scale. For example, length 1000, density 1 and dpi scale 2 give
        // 1000²·0.005/4 = 1250 quads.
        double d = ((double) (((float) i) * ((float) i))) * 0.005d * ((double) this.myDensity);
        float f = this.myDpiScale;
        int ceil = (int) Math.ceil(d / ((double) (f * f)));
        // An unsigned short index addresses 65536 vertices, 16384 quads at most.
        ceil = Math.min(ceil, 65536 / QUAD_VERTEX_COUNT);
        Math.ceil(8.0d);
        // Each flake is a quad of 4 vertices, VERTEX_LENGTH floats per vertex
        float[] fArr = new float[(ceil * 4 * 7)];
        int index = 0;
        for (int i3 = 0; i3 < ceil; i3++) {
            float random = (float) Math.random();
            // Picks one of 16 horizontal texture tiles. The tile width is 1/16 = 0.0625, which is
            // added below to get the right-hand u coordinate.
            float floor = ((float) Math.floor(random * 16.0f)) / 16.0f;
            // Flake size is 6·(0.25..1) px, scaled by dpi and particleScale, plus 2 px so that no
            // flake is smaller than 2 px.
            float ceil3 = ((float) (Math.ceil(8.0d) - (2.0d))) * (0.25f + (random * 0.75f));
            float f3 = this.myDpiScale;
            float f4 = (ceil3 * f3 * this.particleScale) + 2.0f;
            float f5 = (float) i;
            // Per-flake speed factor: larger flakes and a longer sheet give a smaller value. The
            // random part runs from 0.1 to 0.8.
            float f6 = 1.0f / ((1000.0f * (f4 + f5)) / ((random * 0.7f) + 0.1f));
            float random2 = (float) Math.random();
            float f7 = floor + 0.0625f;
            float f8 = f4 + 0.0f;
            // The start x is spread evenly across ±length/2, centred on the sheet origin.
            float random3 = (((float) Math.random()) * f5) - (f5 / 2.0f);
            // Vertex layout is 7 floats: x, y, u, v, a random phase, speed, and travel span
            // (length plus size). The three per-flake values are the same for all four corners.
            fArr[index + 0] = random3;
            fArr[index + 1] = 0.0f;
            fArr[index + 2] = floor;
            fArr[index + 3] = 0.0f;
            fArr[index + 4] = random2;
            fArr[index + 5] = f6;
            fArr[index + 6] = f5 + f4;
            int i4 = 7 + index;
            fArr[index + 7 + 0] = random3 + f4;
            fArr[index + 7 + 1] = 0.0f;
            fArr[index + 7 + 2] = f7;
            fArr[index + 7 + 3] = 0.0f;
            fArr[index + 7 + 4] = random2;
            fArr[index + 7 + 5] = f6;
            fArr[index + 7 + 6] = f5 + f4;
            int i5 = i4 + 7;
            fArr[i5 + 0] = random3;
            fArr[i5 + 1] = f8;
            fArr[i5 + 2] = floor;
            fArr[i5 + 3] = 1.0f;
            fArr[i5 + 4] = random2;
            fArr[i5 + 5] = f6;
            fArr[i5 + 6] = f5 + f4;
            int i6 = i5 + 7;
            fArr[i6 + 0] = random3 + f4;
            fArr[i6 + 1] = f8;
            fArr[i6 + 2] = f7;
            fArr[i6 + 3] = 1.0f;
            fArr[i6 + 4] = random2;
            fArr[i6 + 5] = f6;
            fArr[i6 + 6] = f5 + f4;
            index += 28;
        }
        // Two triangles per quad
        short[] sArr = new short[(ceil * 6)];
        short s = 0;
        int i7 = 0;
        for (int i8 = 0; i8 < ceil; i8++) {
            sArr[i7 + 0] = s;
            sArr[i7 + 1] = (short) (s + 1);
            sArr[i7 + 2] = (short) (s + 2);
            sArr[i7 + 3] = (short) (s + 1);
            sArr[i7 + 4] = (short) (s + 3);
            sArr[i7 + 5] = (short) (s + 2);
            i7 += 6;
            s += QUAD_VERTEX_COUNT;
        }
        ByteOrder nativeOrder = ByteOrder.nativeOrder();
        // Buffers are direct and in native byte order, which GL client-side pointers need, and are
        // rewound to 0 so the full range is read.
        this.myIndexBuffer = ByteBuffer.allocateDirect(i7 * 2).order(nativeOrder).asShortBuffer();
        this.myIndexBuffer.put(sArr);
        this.myIndexBuffer.position(0);
        this.myVertexBuffer = ByteBuffer.allocateDirect(index * 4).order(nativeOrder).asFloatBuffer();
        this.myVertexBuffer.put(fArr);
        this.myVertexBuffer.position(0);
    }

    @Override
    protected void doDispose() {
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
    public void doRender(float[] fArr) {
        if (this.myVertexBuffer != null) {
            if (this.myIndexBuffer == null || !this.myTexture.isLoaded()) {
                return;
            }
            this.myTexture.bind(0);
            this.shader.useProgram();
            this.shader.setMatrix4("uMVMatrix", fArr, 1);
            GLES20.glEnable(3042);
            GLES20.glBlendFunc(770, 771);
            // Wind is converted at 40 px per metre and combined with a fixed fall speed of 112
            // px·dpi. The sheet is rotated so the flakes move along the resulting vector.
            float f = this.myWindSpeedMs * 40.0f * this.myDpiScale;
            float fallSpeed = this.myDpiScale * 112.0f;
            float sqrt = (float) Math.sqrt((f * f) + (fallSpeed * fallSpeed));
            setRotation((float) Math.atan2((double) (-f), (double) fallSpeed));
            long currentTimeMillis = (long) ((double) System.currentTimeMillis() / (double) Log2.timeSpeed);
            // While paused, the time delta is 0, so the flakes freeze in place but are still
            // drawn.
            if (!this.myIsPlay) {
                currentTimeMillis = this.myPrevTime;
            }
            int i = (int) (currentTimeMillis - this.myPrevTime);
            this.myPrevTime = currentTimeMillis;
            long j2 = this.myTime;
            this.myTime = j2 + ((long) i);
            float f2 = this.myLastSpeedPps;
            // When speed changes, the correction keeps time·speed − correction continuous, so
            // flakes do not jump to a new position. For example, at t=1000 a change from 0.1 to
            // 0.2 adds 100.
            if (f2 != sqrt) {
                this.myLastSpeedPps = sqrt;
                this.myXCorrection += ((float) this.myTime) * (sqrt - f2);
            }
            ShaderProgram shaderProgram = this.shader;
            float[] fArr2 = this.myColorVector;
            shaderProgram.setFloat("uConstant", (((float) this.myTime) * sqrt) - this.myXCorrection);
            this.shader.setVector4("uColor", new float[]{fArr2[0], fArr2[1], fArr2[2], fArr2[3]}, 1);
            GLES20.glEnableVertexAttribArray(0);
            GLES20.glEnableVertexAttribArray(1);
            GLES20.glEnableVertexAttribArray(2);
            // The stride is 28 bytes (7 floats). The attributes start at float offsets 0, 2 and 4:
            // position, uv, and the three per-flake values.
            GLES20.glVertexAttribPointer(0, 2, 5126, false, 28, ((Buffer) this.myVertexBuffer).position(0));
            GLES20.glVertexAttribPointer(1, 2, 5126, false, 28, ((Buffer) this.myVertexBuffer).position(2));
            GLES20.glVertexAttribPointer(2, 3, 5126, false, 28, ((Buffer) this.myVertexBuffer).position(4));
            GLES20.glDrawElements(4, this.myIndexBuffer.capacity(), 5123, this.myIndexBuffer);
            GLES20.glDisableVertexAttribArray(0);
            GLES20.glDisableVertexAttribArray(1);
            GLES20.glDisableVertexAttribArray(2);
        }
    }

    public float[] getColorVector() {
        return this.myColorVector;
    }

    public boolean getEnabled() {
        return this.myIsEnabled;
    }

    public void setDensity(float f) {
        if (this.myDensity == f) {
            return;
        }
        this.myDensity = f;
        invalidate();
    }

    public void setEnabled(boolean z) {
        if (this.myIsEnabled == z) {
            return;
        }
        this.myIsEnabled = z;
        invalidate();
    }

    public void setMode(String str) {
        if (Strings.equalsSafe(this.myMode, str)) {
            return;
        }
        this.myMode = str;
        invalidate();
    }

    public void setPlay(boolean z) {
        if (this.myIsPlay == z) {
            return;
        }
        this.myIsPlay = z;
    }

    public void setSize(int i, int i2) {
        // Only the diagonal is stored. That lets the rotated sheet cover the box at any wind
        // angle, and a resize that keeps the same diagonal does not rebuild anything.
        int sqrt = (int) Math.sqrt((double) ((i * i) + (i2 * i2)));
        if (this.myLength == sqrt) {
            return;
        }
        this.myLength = sqrt;
        invalidate();
    }

    @Override
    public void setVisible(boolean z) {
        if (isVisible() == z) {
            return;
        }
        super.setVisible(z);
        // Becoming visible forces a rebuild, because validation was skipped while the sheet was
        // hidden.
        if (z) {
            invalidate();
        }
    }

    /**
     * Wind only affects rendering math, so changing it needs no buffer rebuild.
     */
    public void setWindSpeedMs(float f) {
        if (this.myWindSpeedMs == f) {
            return;
        }
        this.myWindSpeedMs = f;
    }
}
