/*
 * Holds only string constants; the private constructor keeps the class from being instantiated.
 * StationsMapViewModel.createArguments writes the latitude, longitude and location-id keys into
 * the map's bundle.
 */
package yo.host.ui.weather.currentsettings;

/** Argument keys of the weather-settings screens. */
public final class WeatherSettingsExtras {
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    public static final String EXTRA_LOCATION_ID = "extra_location_id";
    public static final String EXTRA_IS_NIGHT = "extra_is_night";

    private WeatherSettingsExtras() {
    }
}
