// Stand-in for Picasso's request (see Picasso.java): the image of one uri, optionally resized
// (0 for one side keeps the aspect ratio), loaded on the calling thread by get().
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rs.lib.mp.ContextHolder;

public class RequestCreator {
    private static final String ASSET_PREFIX = "/android_asset/";
    private final Uri uri;
    private int targetWidth;
    private int targetHeight;

    RequestCreator(Uri uri) {
        this.uri = uri;
    }

    public RequestCreator resize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
        return this;
    }

    public Bitmap get() throws IOException {
        if (uri == null) throw new IOException("no uri");
        Bitmap bitmap;
        try (InputStream in = open()) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IOException("not an image: " + uri);
        return scale(bitmap);
    }

    private InputStream open() throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + ", " + uri);
            }
            return connection.getInputStream();
        }
        if (scheme == null) throw new IOException("no scheme: " + uri);
        String path = uri.getPath();
        if ("file".equals(scheme) && path != null && path.startsWith(ASSET_PREFIX)) {
            return ContextHolder.getContext().getAssets().open(path.substring(ASSET_PREFIX.length()));
        }
        InputStream in = ContextHolder.getContext().getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("can't open " + uri);
        return in;
    }

    private Bitmap scale(Bitmap bitmap) {
        if (targetWidth == 0 && targetHeight == 0) return bitmap;
        int w = targetWidth;
        int h = targetHeight;
        if (w == 0) w = Math.max(1, Math.round(bitmap.getWidth() * (h / (float) bitmap.getHeight())));
        if (h == 0) h = Math.max(1, Math.round(bitmap.getHeight() * (w / (float) bitmap.getWidth())));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
