package yo.lib.gl.stage.landscape;

/**
 * The view of the sky-only landscape: the default view of its manifest, which has no land size,
 * so only the sky is laid out.
 */
public final class SkyLandscapeView extends LandscapeView {

    public SkyLandscapeView(Landscape landscape) {
        super(landscape, landscape.info.getDefaultView());
    }
}
