package app.ads;

/** Common loadable ad interface. */
public interface LoadableAd {
    boolean isLoading();

    /**
     * The listener is typed as the opaque AdWrapper, not a listener class.
     */
    void setListener(AdWrapper listener);
}
