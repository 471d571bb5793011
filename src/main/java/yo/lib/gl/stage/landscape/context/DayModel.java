/*
 * Answers whether the landscape is at night by asking the context's light, holding no state of its
 * own.
 */
package yo.lib.gl.stage.landscape.context;

import app.weather.thunder.LandscapeContext;

/**
 * The time of day of a landscape, as its context's light tells it.
 */
public final class DayModel {
    private final LandscapeContext context;

    public DayModel(LandscapeContext context) {
        this.context = context;
    }

    public boolean isNight() {
        return context.light.isNight();
    }
}
