// Stand-in for the Picasso image loader (com.squareup.picasso:picasso). The served artifact needs
// the old support-library exifinterface, which Maven Central doesn't serve, and starts from its
// own content provider; this plain loader has the calls the app makes: Picasso.get().load(uri or
// path), resize, and a blocking get() that decodes http(s), file, android_asset and content
// images.
package com.squareup.picasso;

import android.net.Uri;

public class Picasso {
    private static Picasso instance;

    public static synchronized Picasso get() {
        if (instance == null) instance = new Picasso();
        return instance;
    }

    public RequestCreator load(Uri uri) {
        return new RequestCreator(uri);
    }

    public RequestCreator load(String path) {
        return new RequestCreator(path == null ? null : Uri.parse(path));
    }
}
