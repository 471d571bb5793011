/*
 * A landscape part for the "decor" group, placed at the default middle distance. Its display
 * object's colour transform is recomputed from that distance when the part attaches and again when
 * the landscape's light changes.
 */
package app.landscape.summer;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The summer decorations of the summer landscape's season book: the "decor" group of its season
 * art, lit by the landscape light at the middle distance.
 */
public final class SummerDecor extends LandscapePart {
    public SummerDecor() {
        super("decor");
        setDistance(app.landscape.common.ObjectKinds.DEFAULT_DISTANCE);
    }

    @Override
    protected void doAttach() {
        update();
    }

    @Override
    protected void doLandscapeContextChange(app.weather.thunder.ContextDelta delta) {
        // Only a light change, or a change of everything, can alter the distance colour, so other
        // context changes are skipped.
        if (delta.all || delta.light) {
            update();
        }
    }

    private void update() {
        // Does nothing while dob is unset.
        if (dob != null) {
            setDistanceColorTransform(dob, getDistance());
        }
    }
}
