/*
 * One public static flag, false by default; it is not final, so any code can switch it while the
 * app runs.
 */
package rs.lib.mp.render;

/**
 * Debug switch for renderer resource logging.
 */
public final class Flags {
    public static boolean enabled = false;

    private Flags() {
    }
}
