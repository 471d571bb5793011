/*
 * Contract for configuring ad listeners and building a loadable ad.
 */
package app.ads;

public interface AdBuilder {
    AdBuilder setAdListener(AdListener2 listener);

    AdBuilder setNativeAdListener(NativeAdLoadListener listener);

    LoadableAd build();
}
