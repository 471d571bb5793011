/*
 * Builds its view from the landscape info's default view and reports that the shiners are never
 * hidden.
 */
package yo.lib.gl.stage.landscape;

/**
 * The view of the sky-only landscape: the default view of its manifest, which has no land size,
 * so only the sky is laid out.
 */
public final class SkyLandscapeView extends LandscapeView {

    public SkyLandscapeView(Landscape landscape) {
        super(landscape, landscape.info.getDefaultView());
    }

    /** No land stands in front of the sky here, so nothing hides the sun or the moon. */
    @Override
    protected float doFindShinerOcclusion(float px, float py, float stageR) {
        // The arguments are ignored, so the result is the same for every position and radius.
        return 1f;
    }
}
