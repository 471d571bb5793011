package yo.host.ui.landscape.organizer.model;

import android.os.Bundle;

/**
 * A view model's request to open another screen: its request code and arguments.
 */
public class NavigationRequest {
    public final int requestCode;
    public Bundle args;

    public NavigationRequest(int requestCode, Bundle args) {
        this.requestCode = requestCode;
        this.args = args;
    }
}
