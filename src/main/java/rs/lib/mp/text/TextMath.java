/*
 * Static helpers that turn floats into text and split off fractions; the private constructor keeps
 * the class from being instantiated.
 */
package rs.lib.mp.text;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number formatting helpers.
 */
public final class TextMath {
    private TextMath() {
    }

    /** The value rounded half up to at most the given decimals, without trailing zeros. */
    public static String format(float value, int decimals) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return Float.toString(value);
        }
        // Going through Float.toString rounds the decimal the float prints as, not its binary
        // value: format(2.345f, 2) gives "2.35" and format(1.50f, 2) gives "1.5".
        BigDecimal d = new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros();
        // A value that rounds to zero, such as format(0.004f, 2), prints as "0".
        if (d.signum() == 0) {
            return "0";
        }
        // toPlainString avoids exponent form, so 100 stays "100" after the trailing zeros are
        // stripped.
        return d.toPlainString();
    }

    /** The fractional part, with the sign of the value: 2.25 gives 0.25, -3.5 gives -0.5. */
    public static float getFraction(float value) {
        return value - (int) value;
    }
}
