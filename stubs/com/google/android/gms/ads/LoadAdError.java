// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x API), which no registry serves here.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
