/*
 * Turns a scroll speed in pixels per second and a texture size into a repeating scroll offset for
 * a tiled cloud texture. setPixelPerSecond, setSize and setTextureSize each store their input and
 * call update. update works out how long one full pass over the texture takes on each axis. It
 * then shifts the stored offsets so the phase at the current moment does not jump.
 * updateConstantVector turns a time into the fractional phase on each axis and writes it into
 * constantVector, which getConstantVector hands out.
 */
package yo.lib.gl.stage.sky.clouds;

import rs.lib.mp.Log2;
import rs.lib.mp.geom.Size;

import app.gfx.Vector2;
public final class BitmapCloudLayer {
    private int height;
    private Size textureSize;
    private int width;
    /**
     * Milliseconds for one full pass over the texture on the x axis, or 0 when the speed is 0 and
     * the layer does not scroll.
     */
    private float xPeriodMs;
    private float yPeriodMs;
    private final Vector2 pixelPerSecond = new Vector2(0.0f, 0.0f);
    /**
     * The periods the current offsets were computed against. update replaces it, and
     * updateConstantVector reads it.
     */
    private Vector2 periodMs = new Vector2(0.0f, 0.0f);
    private double offsetX = 0.0d;
    private double offsetY = 0.0d;
    private final float[] constantVector = new float[]{0.0f, 0.0f, 0.0f, 0.0f};

    private final void update() {
        Size textureSize = this.textureSize;
        if (textureSize == null) {
            return;
        }
        float speedX = this.pixelPerSecond.x;
        float speedY = this.pixelPerSecond.y;
        // A square layer counts as wide.
        boolean isWide = this.width >= this.height;
        // in a wide layout the texture is used rotated
        int textureWidth = (int) (isWide ? textureSize.height : textureSize.width);
        int textureHeight = (int) (isWide ? textureSize.width : textureSize.height);

        // Example: a texture 512 px wide at 64 px/s gives 512 / 64 * 1000 = 8000 ms per pass. A
        // negative speed gives a negative period, so the phase runs backwards.
        this.xPeriodMs = speedX == 0f ? 0f : textureWidth / speedX * 1000f;
        this.yPeriodMs = speedY == 0f ? 0f : textureHeight / speedY * 1000f;
        double now = System.currentTimeMillis();
        // updateConstantVector must be given time in these same scaled units, or its phase will
        // not match the offsets computed here.
        long time = (long) (now / Log2.timeDivider);
        Vector2 periodMs = this.periodMs;
        // This is the phase right now under the old periods; the new offsets are computed so this
        // value is kept.
        double phaseX = (periodMs.x == 0f ? 0.0d : time / (double) periodMs.x) + this.offsetX;
        double phaseY = (periodMs.y == 0f ? 0.0d : time / (double) periodMs.y) + this.offsetY;

        // shift the offsets so that the current phase stays the same with the new periods
        this.offsetX = phaseX - (this.xPeriodMs == 0f ? 0.0d : time / (double) this.xPeriodMs);
        this.offsetY = phaseY - (this.yPeriodMs == 0f ? 0.0d : time / (double) this.yPeriodMs);
        this.periodMs = new Vector2(this.xPeriodMs, this.yPeriodMs);
        // Refreshes the vector at once, so readers see the new speed without waiting for the next
        // frame.
        this.updateConstantVector(time);
    }

    /**
     * Returns the same array on every call, and updateConstantVector rewrites it in place. Entries
     * 2 and 3 are never written and stay 0.
     */
    public final float[] getConstantVector() {
        return this.constantVector;
    }

    public final void setPixelPerSecond(float x, float y) {
        Vector2 pixelPerSecond = this.pixelPerSecond;
        if (pixelPerSecond.x == x && pixelPerSecond.y == y) {
            return;
        }
        pixelPerSecond.x = x;
        pixelPerSecond.y = y;
        this.update();
    }

    public final void setSize(int width, int height) {
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        this.update();
    }

    /**
     * The first call stores a new size object and runs update, as later calls do.
     */
    public final void setTextureSize(int width, int height) {
        Size textureSize = this.textureSize;
        if (textureSize == null) {
            this.textureSize = new Size(width, height);
            this.update();
            return;
        }

        textureSize.width = width;
        textureSize.height = height;

        this.update();
    }

    /**
     * Example: a phase of 2.25 gives a fraction of 0.25. A phase of -0.25 floors to -1 and also
     * gives 0.75, so every output lies in [0, 1).
     */
    public final void updateConstantVector(long time) {
        boolean isWide = this.width >= this.height;
        Vector2 periodMs = this.periodMs;
        double phaseX = (periodMs.x == 0f ? 0.0d : time / (double) periodMs.x) + this.offsetX;
        double phaseY = (periodMs.y == 0f ? 0.0d : time / (double) periodMs.y) + this.offsetY;

        double fractionX = phaseX - Math.floor(phaseX);
        double fractionY = phaseY - Math.floor(phaseY);
        float[] constantVector = this.constantVector;
        // In a wide layout the axes swap: entry 0 is the negated y fraction and entry 1 is the x
        // fraction.
        constantVector[0] = isWide ? -((float) fractionY) : -((float) fractionX);
        constantVector[1] = isWide ? ((float) fractionX) : ((float) fractionY);
    }
}
