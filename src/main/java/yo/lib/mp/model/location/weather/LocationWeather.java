/*
 * Groups a location's current weather and forecast as two final holders, which are updated in
 * place and never replaced.
 */
package yo.lib.mp.model.location.weather;

/** A location's current weather and forecast. */
public final class LocationWeather {
    public final CurrentWeather current = new CurrentWeather();
    public final ForecastWeather forecast = new ForecastWeather();
}
