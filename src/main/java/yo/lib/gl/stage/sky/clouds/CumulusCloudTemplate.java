/*
 * Fixed pair of horizon gap and density for one cloud mode. CumulusCloudsBox looks one up by mode
 * and passes the values to its cloud field.
 */
package yo.lib.gl.stage.sky.clouds;

public final class CumulusCloudTemplate {
    private final float density;
    private final float horizonGap;

    public CumulusCloudTemplate(float horizonGap, float density) {
        this.horizonGap = horizonGap;
        this.density = density;
    }

    public final float getDensity() {
        return this.density;
    }

    public final float getHorizonGap() {
        return this.horizonGap;
    }
}
