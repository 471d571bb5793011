package app.ads;

/**
 * Opaque wrapper around a provider-specific object.
 */
public interface AdWrapper {
    /** @return the wrapped provider-specific object */
    Object getAd();
}
