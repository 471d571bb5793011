/*
 * Precipitation layer holding a rain box and a snow box built from the landscape context. On
 * attach it adds both boxes to its container and copies its play state to them. Detach stops both
 * boxes. Layout sizes them to the landscape viewport, and play changes are forwarded to them.
 */
package yo.lib.gl.stage.cover;

import app.weather.thunder.LandscapeContext;

import yo.lib.gl.stage.cover.rain.RainBox;
import yo.lib.gl.stage.cover.snow.SnowBox;
import yo.lib.gl.stage.landscape.MpPrecipiBox;

public final class PrecipiBox extends MpPrecipiBox {
    private final RainBox rainBox;
    private final SnowBox snowBox;

    public PrecipiBox(LandscapeContext context) {
        super();
        this.rainBox = new RainBox(context);
        this.snowBox = new SnowBox(context);
        this.name = "precipBox";
    }

    public final RainBox getRainBox() {
        return this.rainBox;
    }

    public final SnowBox getSnowBox() {
        return this.snowBox;
    }

    @Override
    protected void doAfterAttach() {
        super.doAfterAttach();
        this.getContainer().addChild(this.rainBox);
        this.getContainer().addChild(this.snowBox);
        this.rainBox.setPlay(this.isPlay());
        this.snowBox.setPlay(this.isPlay());
    }

    @Override
    protected void doDetach() {
        this.rainBox.setPlay(false);
        this.snowBox.setPlay(false);
    }

    @Override
    protected void doLayout() {
        int w = this.getLandscape().getViewportWidth();
        int h = this.getLandscape().getViewportHeight();
        // When either viewport dimension is -1, resizing is skipped and the boxes keep their
        // previous size.
        if (w != -1 && h != -1) {
            this.snowBox.setSize((float)w, (float)h);
            this.rainBox.setSize((float)w, (float)h);
        }
    }

    @Override
    protected void doPlay(boolean play) {
        // Both boxes read isPlay() rather than the play argument, so they follow the layer's own
        // play state.
        this.rainBox.setPlay(this.isPlay());
        this.snowBox.setPlay(this.isPlay());
    }
}
