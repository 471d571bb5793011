/*
 * Holds one animation frame as an unchanging time and product, plus a current flag that stays
 * writable after construction; toString adds ", current" only when that flag is set.
 */
package app.weather.radar.timeline;

/**
 * One frame of a radar or precipitation animation: its GMT time and product; current marks the
 * frame of now.
 */
public final class ForecastFrame {
    private final long time;
    private final ForecaProduct product;
    public boolean current;

    /**
     * Frames made this way are not current until the flag is set.
     */
    public ForecastFrame(long time, ForecaProduct product) {
        this(time, product, false);
    }

    public ForecastFrame(long time, ForecaProduct product, boolean current) {
        this.time = time;
        this.product = product;
        this.current = current;
    }

    public long getTime() {
        return time;
    }

    public ForecaProduct getProduct() {
        return product;
    }

    @Override
    public String toString() {
        return "ForecastFrame(" + time + ", " + product + (current ? ", current" : "") + ")";
    }
}
