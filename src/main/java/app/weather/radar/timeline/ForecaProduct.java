/*
 * Ties each product constant to the fixed text code it carries; getCode returns that code for
 * matching against, or building, the capabilities data.
 */
package app.weather.radar.timeline;

/**
 * The radar and precipitation map products, each under its code in the capabilities data.
 */
public enum ForecaProduct {
    FORECA_PRECIP_FORECAST_15MIN("precip-15min"),
    FORECA_PRECIP_FORECAST("precip"),
    FORECA_EU_RADAR("radar-eu"),
    FORECA_NA_RADAR("radar-na"),
    FORECA_AUSTRALIA_RADAR("radar-au"),
    FORECA_JAPAN_RADAR("radar-jp"),
    FORECA_CLOUDS("clouds"),
    FORECA_TEMPERATURE("temperature");

    /**
     * Set once per constant in its declaration and never changed.
     */
    private final String code;

    ForecaProduct(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
