/*
 * Supplies the host's ad view factory, building a new AdMobAdFactory on each call.
 */
package yo.host.ads;

import app.ads.AdViewFactory;

public final class AdFactory {
    public final AdViewFactory createAdLoader() {
        return new AdMobAdFactory();
    }
}
