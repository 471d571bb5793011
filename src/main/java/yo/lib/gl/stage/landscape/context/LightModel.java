/*
 * Holds the landscape's light colour, ambient colour and night flag, which its owner pushes in
 * through update; the getters read the stored values, and lightOn always follows night.
 */
package yo.lib.gl.stage.landscape.context;

/**
 * Light of a landscape: the colour that lit objects are multiplied by and whether it is night.
 * Its owner (the landscape context) sets it from the sky and time of day.
 */
public final class LightModel {
    private int color = 0xffffff;
    private int ambientColor = 0xffffff;
    private boolean night;
    private boolean lightOn;

    public int getColor() {
        return color;
    }

    public int getAmbientColor() {
        return ambientColor;
    }

    public boolean isNight() {
        return night;
    }

    /** Street and window lights are on at night. */
    public boolean isLightOn() {
        return lightOn;
    }

    public boolean isDark() {
        return night;
    }

    /** Sets the light; returns true when something changed. */
    public boolean update(int color, int ambientColor, boolean night) {
        // Identical values store nothing and return false, so a caller can skip repainting.
        if (this.color == color && this.ambientColor == ambientColor && this.night == night) {
            return false;
        }
        this.color = color;
        this.ambientColor = ambientColor;
        this.night = night;
        this.lightOn = night;
        return true;
    }
}
