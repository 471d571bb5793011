/*
 * Adds a mutable temperature to SelectableItem. It is null from construction until setTemperature
 * runs, and StationWeatherFragment shows "No data" for a null one.
 */
package yo.host.ui.weather.currentsettings;

/** A selectable row that shows its current temperature once known (null while loading). */
public class WeatherSourceItem extends SelectableItem {
    private TemperatureInfo temperature;

    public WeatherSourceItem(ItemType type, String id, String text) {
        super(type, id, text);
    }

    public TemperatureInfo getTemperature() {
        return temperature;
    }

    public void setTemperature(TemperatureInfo temperature) {
        this.temperature = temperature;
    }
}
