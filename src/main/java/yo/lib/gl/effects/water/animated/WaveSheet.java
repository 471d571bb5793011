/*
 * A sprite that sways its x on a sine around a base x. Tick adds the elapsed ms to a phase that
 * wraps at periodMs, then places the sprite at baseX plus sin * waveShiftXDiameter / 2. The
 * perspective values are only stored here, with getters and setters for other code to read.
 */
package yo.lib.gl.effects.water.animated;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.gl.BaseTexture;

/**
 * A band of waves drawn with the wave texture: it sways sideways by waveShiftXDiameter once every
 * periodMs while playing, and is coloured by ctVector (call ctVectorUpdated after changing it).
 * The perspective figures (eye height, focal length, front and back depth, density) place the
 * waves on the water plane.
 */
public class WaveSheet extends Sprite {
    public final float[] ctVector = ColorUtils.createColorTransform();
    public long periodMs = 4000;
    public float waveShiftXDiameter = 10;
    private float waveIdentityScale = 1;
    private float eyeY;
    private float focalLength = 1;
    private float frontZ;
    private float backZ;
    private float density = 1;
    /**
     * NaN means there is no base yet, so the first tick takes the current x as the centre of the
     * sway.
     */
    private float baseX = Float.NaN;
    private long phaseMs;

    public WaveSheet(BaseTexture texture) {
        super(texture != null ? new SubTexture(texture) : null);
    }

    public void ctVectorUpdated() {
        setColorTransform(ctVector);
    }

    /** Sways the waves on by ms. */
    public void tick(long ms) {
        if (Float.isNaN(baseX)) {
            baseX = getX();
        }
        // A periodMs of 0 or less counts as 1, so the modulo and the division below can't divide
        // by zero.
        phaseMs = (phaseMs + ms) % Math.max(1, periodMs);
        double a = 2 * Math.PI * phaseMs / Math.max(1, periodMs);
        // The sway spans plus or minus half the diameter. With 10, at a quarter period (1000 ms of
        // 4000), x is baseX + 5.
        super.setX(baseX + (float) Math.sin(a) * waveShiftXDiameter / 2);
    }

    /**
     * An outside setX moves the centre of the sway, so the next tick doesn't undo it. Tick calls
     * super.setX to move the sprite without changing the base.
     */
    @Override
    public void setX(float x) {
        baseX = x;
        super.setX(x);
    }

    public float getWaveIdentityScale() {
        return waveIdentityScale;
    }

    public void setWaveIdentityScale(float value) {
        waveIdentityScale = value;
    }

    public float getEyeY() {
        return eyeY;
    }

    public void setEyeY(float value) {
        eyeY = value;
    }

    public float getFocalLength() {
        return focalLength;
    }

    public void setFocalLength(float value) {
        focalLength = value;
    }

    public float getFrontZ() {
        return frontZ;
    }

    public void setFrontZ(float value) {
        frontZ = value;
    }

    public float getBackZ() {
        return backZ;
    }

    public void setBackZ(float value) {
        backZ = value;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float value) {
        density = value;
    }
}
