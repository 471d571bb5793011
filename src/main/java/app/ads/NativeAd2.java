/*
 * Native ad contract exposing the provider object, text assets, price, star rating, an icon image
 * and destroy. NativeAdImage supplies the icon as a Drawable.
 */
package app.ads;

import android.graphics.drawable.Drawable;

public interface NativeAd2 {
    Object getNativeObject();

    String getHeadline();

    String getBody();

    String getCallToAction();

    NativeAdImage getIcon();

    Double getStarRating();

    String getAdvertiser();

    String getPrice();

    void destroy();

    public interface NativeAdImage {
        Drawable getDrawable();
    }
}
