/*
 * Holds one global switch, off by default, for GL object logging.
 */
package rs.lib.mp.gl;

/**
 * Debug switch for GL object logging.
 */
public final class GlDebug {
    public static boolean enabled = false;

    private GlDebug() {
    }
}
