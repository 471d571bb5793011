/*
 * Builds a Smoke effect over a house's chimney when the part attaches and destroys it on detach,
 * so smoke is non-null only between the two. While attached, context changes refresh its wind and
 * temperature (weather) and its colour transform (light), and play toggles its animation. Outside
 * a TownLandscape, or without puff regions, no smoke is made and the other methods do nothing.
 */
package yo.lib.gl.stage.landscape.parts;

import app.lib.model.weather.core.Weather;
import app.weather.thunder.ContextDelta;
import app.weather.thunder.LandscapeContext;
import house.TownLandscape;
import rs.lib.mp.Log2;
import rs.lib.mp.display.SubTexture;
import yo.lib.gl.effects.smoke.Smoke;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * Smoke from a house's chimney: puffs (the town library's "SmokePuff" regions) rise from a point of
 * the house, in the house's vector units, drift with the wind and take the light at the part's
 * distance.
 */
public class HouseSmokePart extends LandscapePart {
    private final float chimneyX;
    private final float chimneyY;
    private Smoke smoke;

    /**
     * Private so that add is the only way in; the parent is then always a SimpleHousePart, which
     * doAttach casts to.
     */
    private HouseSmokePart(float x, float y, float distance) {
        super("smoke");
        chimneyX = x;
        chimneyY = y;
        setDistance(distance);
    }

    /** Puts smoke over the chimney at (x, y) of the house, seen at that distance. */
    public static HouseSmokePart add(SimpleHousePart house, float x, float y, float distance) {
        HouseSmokePart part = new HouseSmokePart(x, y, distance);
        house.add(part);
        return part;
    }

    public final Smoke getSmoke() {
        return smoke;
    }

    @Override
    protected void doAttach() {
        SubTexture[] puffs = getLandscape() instanceof TownLandscape
                ? ((TownLandscape) getLandscape()).getStreetLife().getActorsAlroVio().findSubTextures("SmokePuff")
                : new SubTexture[0];
        if (puffs.length == 0) {
            Log2.warn("HouseSmokePart, no puff textures");
            return;
        }
        smoke = new Smoke(puffs, null) {
        };
        // The chimney point and the puffs follow the house's vector scale: x 40 at scale 0.5 lands
        // at 20.
        float scale = ((SimpleHousePart) parent).getVectorScale();
        smoke.setX(chimneyX * scale);
        smoke.setY(chimneyY * scale);
        smoke.setScale(scale);
        getContainer().addChild(smoke);
        updateWeather();
        updateLight();
        // Populate runs last, once the smoke has its place, wind, temperature, light and play
        // state.
        smoke.setPlay(isPlay());
        smoke.populate();
    }

    @Override
    protected void doDetach() {
        if (smoke == null) return;
        smoke.getParent().removeChild(smoke);
        smoke.dispose();
        smoke = null;
    }

    @Override
    protected void doPlay(boolean value) {
        if (smoke != null) smoke.setPlay(value);
    }

    @Override
    protected void doLandscapeContextChange(ContextDelta delta) {
        if (smoke == null) return;
        if (delta.all || delta.weather) updateWeather();
        if (delta.all || delta.light) updateLight();
    }

    private void updateWeather() {
        Weather weather = getContext().getWeather();
        smoke.setWindSpeed(getContext().getWindSpeed());
        float t = weather.temperature.getValue();
        // A NaN temperature leaves the smoke's previous temperature in place.
        if (!Float.isNaN(t)) smoke.setTemperature(t);
    }

    private void updateLight() {
        // The array is filled for the part's distance, then pushed back into the smoke.
        float[] ct = smoke.requestColorTransform();
        LandscapeContext.applyColorTransform(getContext(), ct, getDistance(), "light");
        smoke.applyColorTransform();
    }
}
