/*
 * Shows the night-sky stars as a static StarSheet plus a ShootingStarBox and fades them in as the
 * sun sinks. update() hides both when the sky model hides stars or the sun is too high; otherwise
 * it computes the elevation alpha and then the light-based sheet alpha. Sky changes choose between
 * that full update and a light-only one.
 */
package yo.lib.gl.stage.sky.star;

import rs.lib.mp.Config;
import app.texture.Texture;

import yo.lib.gl.stage.CoreTexturesRepo;
import app.weather.thunder.ContextDelta;
import yo.lib.mp.gl.landscape.sky.model.SkyDelta;

import rs.lib.mp.color.AlphaColor;
import rs.lib.mp.event.DeltaEvent;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyBox;

public final class StarBox extends SkyBox {
    public static final Companion Companion = new Companion();
    /**
     * Between these two elevations, a 16 degree band, star visibility ramps linearly from 0 to 1.
     */
    private static final float INVISIBLE_SUN_ELEVATION = 1.0f;
    private static final float STRONG_VISIBLE_SUN_ELEVATION = -15.0f;

    private final StarSheet sheet = new StarSheet();

    private float _alpha = 1.0f;

    /**
     * Scratch color handed to the light lookup in updateLight.
     */
    private final AlphaColor tempAlphaColor = new AlphaColor(0, 0.0f, 3, null);

    private ShootingStarBox shootingBox;

    public StarBox(Sky sky) {
        super(sky);

        sheet.setTexture((Texture) CoreTexturesRepo.get(sky.getModel().context.renderer).getStarTexture().getTexture());
        if (Config.debug) {
            sheet.setDensity(0.5f);
        }
        // The sheet starts hidden until update() decides its visibility.
        sheet.setVisible(false);
        sheet.setEnabled(isContentVisible());
        sheet.play = this.isPlay();

        addChild(sheet);

        shootingBox = new ShootingStarBox(sky);
        addChild(shootingBox);
    }

    private final float findAlpha() {
        float sunElevation = (float) getSkyModel().context.getAstro().getSun().position.elevation;
        float visibility;
        if (sunElevation >= INVISIBLE_SUN_ELEVATION) {
            visibility = 0.0f;
        } else if (sunElevation <= STRONG_VISIBLE_SUN_ELEVATION) {
            visibility = 1;
        } else {
            // Example: a sun at -7 degrees gives (1 + 7) / 16 = 0.5.
            visibility = 1 * (INVISIBLE_SUN_ELEVATION - sunElevation) / 16.0f;
        }
        return visibility;
    }

    private final void update() {
        // When the sky hides stars both the sheet and the shooting box are hidden.
        boolean visible = !getSkyModel().hidesStars();
        if (!visible) {
            sheet.setVisible(visible);
            shootingBox.setVisible(visible);
            return;
        }

        updateAlpha();
        // An alpha of 0 means the sun is too high, so the stars stay hidden even when the sky
        // allows them.
        visible = this._alpha > 0;
        sheet.setVisible(visible);
        shootingBox.setVisible(visible);
        if (!visible) {
            return;
        }
        updateLight();
    }

    private final void updateAlpha() {
        _alpha = findAlpha();
    }

    private final void updateLight() {
        float y = getHeight();
        // A NaN height cannot be used to sample the light, so the sheet alpha is left as it was.
        if (Float.isNaN(y)) {
            return;
        }
        AlphaColor alphaColor = getSkyModel().getLight().getAlphaColor(y, tempAlphaColor);
        // Stars dim under the light's own alpha: a light alpha of 0.2 and an elevation alpha of
        // 0.5 give 0.8 * 0.5 = 0.4.
        float alpha = (1 - alphaColor.alpha) * (float) _alpha;
        sheet.setAlpha(alpha);
    }

    @Override
    protected void doContentPlay(boolean isPlay) {
        sheet.play = isPlay;
    }

    @Override
    protected void doContentVisible(boolean isVisible) {
        if (isDisposed()) {
            return;
        }
        // Disabling the sheet makes its vertex validation return early while the content is
        // hidden.
        sheet.setEnabled(isVisible);
        if (isVisible) {
            update();
        }
    }

    @Override
    protected void doDispose() {
        super.doDispose();
        if (!sheet.isDisposed()) {
            sheet.dispose();
        }
    }

    @Override
    protected void doLayout() {
        layoutExpandChildren();
        // The sheet sits at the bottom edge because its stars are generated at negative y, upward
        // from its origin, so they cover the box from 0 to its height.
        sheet.setY(getHeight());
        sheet.setSize((int) getWidth(), (int) getHeight());
    }

    @Override
    protected void doSkyChange(DeltaEvent e) {
        if (!isContentVisible()) {
            return;
        }

        SkyDelta sd = (SkyDelta) e.delta;
        // Full or astronomical changes can move the sun, so visibility and both alphas are
        // recomputed; a light-only change just rescales the sheet alpha.
        if (sd.all || sd.astro) {
            update();
            return;
        }

        ContextDelta cd = sd.contextDelta;
        if (cd != null && cd.light) {
            updateLight();
        }
    }

    public final ShootingStarBox getShootingBox() {
        return this.shootingBox;
    }

    public final void setShootingBox(ShootingStarBox shootingStarBox) {
        this.shootingBox = shootingStarBox;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
