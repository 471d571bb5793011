/*
 * A mutable request passed from a controller to its screen; neither constructor sets uri, so it
 * starts null.
 */
package yo.host.ui.landscape.organizer.model;

import android.net.Uri;
import android.os.Bundle;

/**
 * A screen's request to open another screen (an activity for a result, the system settings, a web
 * page): the request code its answer comes back with and the extras it is opened with.
 */
public class NavigationRequest {
    public int requestCode;
    public Bundle extras;
    public Uri uri;

    public NavigationRequest(int requestCode, Bundle extras) {
        this.requestCode = requestCode;
        this.extras = extras;
    }

    /**
     * The callers' form with the default-argument mask: bit 1 leaves the request code 0, bit 2
     * leaves the extras null.
     */
    public NavigationRequest(int requestCode, Bundle extras, int defaults, Object unused) {
        // For example, defaults 3 gives request code 0 and null extras, while defaults 0 keeps
        // both arguments.
        this((defaults & 1) != 0 ? 0 : requestCode, (defaults & 2) != 0 ? null : extras);
    }

    /**
     * The request code under another name.
     */
    public int getAction() {
        return requestCode;
    }
}
