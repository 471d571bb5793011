/*
 * A stateless Function0 whose every invoke returns a new TimeHelper; the single INSTANCE can be
 * shared because the object holds no state.
 */
package yo.host.ui.weather.currentsettings;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.astro.TimeHelper;

/** Makes the settings controller's TimeHelper on first use. */
final class TimeHelperInit implements Function0<TimeHelper> {
    static final TimeHelperInit INSTANCE = new TimeHelperInit();

    @Override
    public TimeHelper invoke() {
        return new TimeHelper();
    }
}
