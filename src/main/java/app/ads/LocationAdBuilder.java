/*
 * Builds a wrapped ad request that can carry a device location.
 */
package app.ads;

import android.location.Location;

public interface LocationAdBuilder {
    void setLocation(Location location);

    void clearLocation();

    AdWrapper build();
}
