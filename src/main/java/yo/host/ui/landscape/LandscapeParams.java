/*
 * Carries three public, changeable fields: a flag and the landscape's id and uri, all set together
 * by the constructor.
 */
package yo.host.ui.landscape;

/** The landscape the organizer was opened with: shown first as "Default" when [enabled]. */
public class LandscapeParams {
    public boolean enabled;
    public String id;
    public String uri;

    public LandscapeParams(boolean enabled, String id, String uri) {
        this.enabled = enabled;
        this.id = id;
        this.uri = uri;
    }
}
