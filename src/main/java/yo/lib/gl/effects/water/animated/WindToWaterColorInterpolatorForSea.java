/*
 * Registers four colour stops with the ColorInterpolator base, keyed on wind speeds 0, 5, 10 and
 * 20.
 */
package yo.lib.gl.effects.water.animated;

import rs.lib.mp.color.ColorInterpolator;

/** Sea colour by wind speed (m/s): deep blue when calm, grey-green in a gale. */
public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {
    public WindToWaterColorInterpolatorForSea() {
        add(0f, 0x2a5c82);
        add(5f, 0x2f6478);
        add(10f, 0x4d6e6c);
        add(20f, 0x6b7a72);
    }
}
