/*
 * Each constant's ordinal is the adapter's view type.
 */
package yo.host.ui.weather.currentsettings;

/** The kinds of rows in the current-weather settings list. */
public enum ItemType {
    TYPE_HEADER,
    TYPE_PROVIDER,
    TYPE_STATION,
    TYPE_LOADING,
    TYPE_ADD_CUSTOM_WEATHER_STATION,
    TYPE_ERROR
}
