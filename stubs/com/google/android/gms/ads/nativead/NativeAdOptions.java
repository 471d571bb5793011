// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x API), which no registry serves here.
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
    public static final int ADCHOICES_TOP_LEFT = 0;
    public static final int ADCHOICES_TOP_RIGHT = 1;
    public static final int ADCHOICES_BOTTOM_RIGHT = 2;
    public static final int ADCHOICES_BOTTOM_LEFT = 3;

    private final boolean customMuteThisAdRequested;
    private final int adChoicesPlacement;

    NativeAdOptions(Builder b) {
        customMuteThisAdRequested = b.customMute;
        adChoicesPlacement = b.placement;
    }

    public boolean isCustomMuteThisAdRequested() {
        return customMuteThisAdRequested;
    }

    public int getAdChoicesPlacement() {
        return adChoicesPlacement;
    }

    public static final class Builder {
        private boolean customMute;
        private int placement = ADCHOICES_TOP_RIGHT;

        public Builder setRequestCustomMuteThisAd(boolean requested) {
            customMute = requested;
            return this;
        }

        public Builder setAdChoicesPlacement(int placement) {
            this.placement = placement;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
