/*
 * A mutable tile model keyed by a weather id. The icon, night flag and selection can change after
 * construction; the id stays fixed and picks the localized description.
 */
package yo.host.ui.weather.report;

import rs.lib.mp.locale.Localization;
import yo.app.R;

/**
 * One weather the user can report (rain, overcast, partlyCloudy, clear, thunderstorm, snow): its
 * tile icon, night look and selection.
 */
public class ReportWeatherItem {
    private final String id;
    /**
     * 0 means no icon was set, and getIcon then substitutes a placeholder.
     */
    private int icon;
    private boolean night;
    private boolean selected;

    public ReportWeatherItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The tile's icon: the one set, else the day or night placeholder. */
    public int getIcon() {
        if (icon != 0) return icon;
        // Example: icon 0 with night true yields weather_report_night; any non-zero icon wins
        // whatever night is.
        return night ? R.drawable.weather_report_night : R.drawable.weather_report_day;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isNight() {
        return night;
    }

    public void setNight(boolean night) {
        this.night = night;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The weather's name, as the tile and the dialog show it. */
    public String getDescription() {
        switch (id) {
            case "rain":
                return Localization.get("Rain");
            case "overcast":
                return Localization.get("Overcast");
            case "partlyCloudy":
                return Localization.get("Partly cloudy");
            case "clear":
                // Only "clear" depends on night: "Clear" at night, "Sunny" by day.
                return Localization.get(night ? "Clear" : "Sunny");
            case "thunderstorm":
                return Localization.get("Thunderstorm");
            case "snow":
                return Localization.get("Snow");
            default:
                // An unknown id is shown as it is, without localization.
                return id;
        }
    }
}
