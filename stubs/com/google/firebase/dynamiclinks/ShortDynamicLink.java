// Stand-in for Firebase Dynamic Links' ShortDynamicLink (see FirebaseDynamicLinks).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();

    final class Suffix {
        /**
         * Firebase also defines UNGUESSABLE; only SHORT is here.
         */
        public static final int SHORT = 2;

        private Suffix() {
        }
    }
}
