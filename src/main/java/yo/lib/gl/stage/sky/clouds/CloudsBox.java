/*
 * Holds the sky's cloud layers: a cumulus box, a horizon box and an optional alpha box given from
 * outside. The cumulus and horizon boxes are built lazily the first time they are read. They are
 * inserted when the box joins the stage, and layout sizes every child to this box's own size.
 */
package yo.lib.gl.stage.sky.clouds;

import kotlin.Lazy;
import kotlin.LazyKt;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyBox;

public final class CloudsBox extends SkyBox {
    private SkyBox alphaCloudBox;
    private final Lazy cumulusCloudsDelegate;
    private final Lazy horizonCloudsDelegate;

    public CloudsBox(Sky sky) {
        super(sky);
        this.cumulusCloudsDelegate = LazyKt.lazy(() -> new CumulusCloudsBox(sky));
        this.horizonCloudsDelegate = LazyKt.lazy(() -> new HorizonCloudsBox(sky));
    }

    @Override
    protected void doContentVisible(boolean visible) {
        if (visible) {
            this.invalidate();
        }
    }

    public final SkyBox getAlphaCloudBox() {
        return this.alphaCloudBox;
    }

    public final SkyBox getCumulusClouds() {
        return (SkyBox) this.cumulusCloudsDelegate.getValue();
    }

    public final HorizonCloudsBox getHorizonClouds() {
        return (HorizonCloudsBox) this.horizonCloudsDelegate.getValue();
    }

    public final void setAlphaCloudBox(SkyBox alphaCloudBox) {
        // A null box throws IllegalStateException.
        if (alphaCloudBox == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.alphaCloudBox = alphaCloudBox;
        this.addChild(alphaCloudBox);
    }

    @Override
    protected void doLayout() {
        // This getter creates the box on first use, even when layout runs before doStageAdded.
        this.getCumulusClouds().setSize(this.getWidth(), this.getHeight());
        this.getHorizonClouds().setSize(this.getWidth(), this.getHeight());
        SkyBox alphaCloudBox = this.alphaCloudBox;
        if (alphaCloudBox != null) {
            alphaCloudBox.setSize(this.getWidth(), this.getHeight());
        }
    }

    @Override
    public void doStageAdded() {
        super.doStageAdded();
        // Each insert at index 0 pushes earlier children up. So the horizon box ends at 0, the
        // cumulus box at 1, and an alpha box set earlier after them.
        this.addChildAt(getCumulusClouds(), 0);
        this.addChildAt(getHorizonClouds(), 0);
    }
}
