/*
 * Keeps a derived fog flag that changes only when update() runs. Changing value or the sky does
 * not recompute it.
 */
package app.lib.model.weather.core.part;

/**
 * Visibility: the reported distance and whether it is foggy, which update() derives from the
 * distance (under 1 km) or from the sky's fog reading.
 */
public final class VisibilityBlock {
    public final VisibilityValue value = new VisibilityValue();
    private SkyCondition sky;
    private boolean fog;

    public void setSky(SkyCondition sky) {
        this.sky = sky;
    }

    public boolean isFog() {
        return fog;
    }

    public void update() {
        // 800 m counts as near; exactly 1000 m, or no value at all, does not.
        boolean near = value.hasValue() && value.getValue() < 1000f;
        fog = near || (sky != null && "fog".equals(sky.fog.getValue()));
    }

    public void reset() {
        fog = false;
    }
}
