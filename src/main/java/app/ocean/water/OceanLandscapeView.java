/*
 * Defines the ocean landscape view, which estimates how much a round light source is hidden by
 * testing eight points on its rim against the global horizon level.
 */
package app.ocean.water;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;

public final class OceanLandscapeView extends LandscapeView {
    public OceanLandscapeView(Landscape landscape) {
        super(landscape, null, 2, null);
    }

    // Samples points on a circle around the shiner and returns the share of them above the horizon
    @Override
    protected float doFindShinerOcclusion(float x, float y, float radius) {
        float horizon = getGlobalHorizonLevel();

        int n = 8;
        // dx is 2π / 8, so the samples are 45 degrees apart.
        float dx = 1f / n * (float) Math.PI * 2;
        float result = 0f;

        for (int i = 0; i < n; i++) {
            float a = i * dx;
            // Sine drives x and cosine drives y, so angle 0 lies at (x, y + radius).
            float x1 = x + radius * (float) Math.sin(a);
            float y1 = y + radius * (float) Math.cos(a);
            // Reuses the inherited tempPoint instead of allocating a point for each sample.
            this.tempPoint.x = x1;
            this.tempPoint.y = y1;
            result += this.tempPoint.y > horizon ? 1 : 0;
        }

        result /= n;
        // If 3 of the 8 points have y above the horizon value, the result is 1 - 3/8 = 0.625.
        return 1 - result;
    }
}
