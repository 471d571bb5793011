/*
 * Holds the ground level for this part's balloons, NaN until setGroundLevel is called, and passes
 * path and anchor on to LandscapePart.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The part of a landscape where hot-air balloons fly, placed before its anchor; the balloons
 * land at the ground level (pixels of the land).
 */
public class BalloonsPart extends LandscapePart {
    private float groundLevel = Float.NaN;

    public BalloonsPart(String path, String anchor) {
        super(path, anchor);
    }

    public float getGroundLevel() {
        return groundLevel;
    }

    public void setGroundLevel(float value) {
        groundLevel = value;
    }
}
