/*
 * Showable ad contract: set the unit id and listeners, query the loading and loaded state, then
 * show.
 */
package app.ads;

public interface ShowableAd {
    boolean isLoaded();

    boolean isLoading();

    void setAdUnitId(String adUnitId);

    void setLoadListener(AdWrapper loadListener);

    void setAdListener(AdListener2 listener);

    void show();
}
