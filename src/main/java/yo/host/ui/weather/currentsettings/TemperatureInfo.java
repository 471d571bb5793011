/*
 * Pairs the text shown for a weather source's current temperature with an icon id; both public
 * fields can change after construction.
 */
package yo.host.ui.weather.currentsettings;

/** The current temperature of a weather source, as shown in its row. */
public class TemperatureInfo {
    public String text;
    public int iconId;

    public TemperatureInfo(String text, int iconId) {
        this.text = text;
        this.iconId = iconId;
    }
}
