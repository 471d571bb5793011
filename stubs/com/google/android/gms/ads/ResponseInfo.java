// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x API), which no registry serves here.
package com.google.android.gms.ads;

public class ResponseInfo {
    public String getMediationAdapterClassName() {
        // Always the AdMob adapter here; the SDK names whichever mediation adapter filled the
        // request.
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }
}
