/*
 * Sprite that shows one of a given set of icon frames; frameOf turns the sky state and night flag
 * into an index, and selectFrame swaps texture and size only when that index changes.
 */
package yo.lib.gl.ui.weather;

import app.lib.model.weather.core.Weather;
import app.lib.model.weather.core.part.SkyCondition;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.time.Moment;

/**
 * A weather icon: one frame of the weather icon set, chosen from the weather's sky and whether it
 * is night.
 * Frames, in order: clear day, clear night, partly cloudy day, partly cloudy night, overcast,
 * rain, snow, thunderstorm.
 */
public class WeatherIcon extends Sprite {
    /**
     * Frame indices; each day frame is followed by its night frame at +1, which frameOf relies on.
     */
    public static final int CLEAR = 0;
    public static final int PARTLY_CLOUDY = 2;
    public static final int OVERCAST = 4;
    public static final int RAIN = 5;
    public static final int SNOW = 6;
    public static final int THUNDERSTORM = 7;

    private final SubTexture[] frames;
    /**
     * Starts at -1 so the first selectFrame always applies.
     */
    private int frame = -1;

    public WeatherIcon(SubTexture[] frames) {
        this.frames = frames;
        // Starts on the clear-day frame unless frames is empty.
        selectFrame(CLEAR);
    }

    /** The frame shown, -1 before any. */
    public int getFrame() {
        return frame;
    }

    public void selectWeather(Weather weather, Moment moment) {
        selectFrame(frameOf(weather, weather.isNight()));
    }

    static int frameOf(Weather weather, boolean night) {
        SkyCondition sky = weather.sky;
        // Thunderstorm takes priority over falling precipitation, which takes priority over
        // cloudiness.
        if (sky.isThunderstorm()) return THUNDERSTORM;
        if (sky.precipitation.isFalling()) {
            return sky.precipitation.isSnow() ? SNOW : RAIN;
        }
        float cloudiness = sky.getCloudiness();
        // 0.75 and up is overcast, 0.25 up to 0.75 is partly cloudy, below that is clear; 0.5 at
        // night gives PARTLY_CLOUDY + 1 = 3.
        int frame = cloudiness >= 0.75f ? OVERCAST : cloudiness >= 0.25f ? PARTLY_CLOUDY : CLEAR;
        // Overcast has no night frame, so it is not shifted.
        if (frame != OVERCAST && night) {
            frame++;
        }
        return frame;
    }

    private void selectFrame(int index) {
        // An empty set leaves the sprite unchanged.
        if (frames.length == 0) return;
        // Indices past the end clamp to the last frame: THUNDERSTORM with six frames shows frame
        // 5.
        int i = Math.min(index, frames.length - 1);
        if (frame == i) return;
        frame = i;
        setSubTexture(frames[i]);
        setSize(frames[i].getWidth(), frames[i].getHeight());
    }
}
