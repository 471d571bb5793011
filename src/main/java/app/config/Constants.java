/*
 * Holds a single build switch, and ads show unless it is set to true.
 */
package app.config;

/** Build switches of the app. */
public final class Constants {
    /** Set in a build that shows no ads at all. */
    public static boolean adsDisabled = false;

    private Constants() {
    }
}
