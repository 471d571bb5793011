/*
 * Checks GMT offset strings for fractional, negative and zero offsets: 5.5 hours becomes "0530",
 * the fraction times 60 giving the minutes, padded to four digits.
 */
package rs.lib.mp.time;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * GMT offsets are written with their sign apart from hours and minutes.
 */
public class TimeUtilTest {

    @Test
    public void formatsGmtOffsetsOnBothSides() {
        assertEquals("GMT+0530", TimeUtil.formatGmtOffset(5.5f));
        assertEquals("GMT-0330", TimeUtil.formatGmtOffset(-3.5f));
        assertEquals("GMT-1000", TimeUtil.formatGmtOffset(-10f));
        assertEquals("GMT+0000", TimeUtil.formatGmtOffset(0f));
    }
}
