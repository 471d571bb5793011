/*
 * Holds the mutable times data of one map product's images.
 */
package rs.weather.radar.foreca.model;

/**
 * What the capabilities say about one map product's images.
 */
public final class ImageData {
    public TimesData times;

    public ImageData(TimesData times) {
        this.times = times;
    }
}
