/*
 * Holds one mutable weather query. The location and request id are fixed at construction. The
 * provider in effect starts equal to requestedProviderId and can then be changed on its own, so
 * after setProviderId the two may differ. getRequestId and getRequestType return the same field,
 * as do getProviderId and getResolvedId. The flags, the language, the delay and params are plain
 * state for the code that runs the request.
 */
package app.lib.model.weather.core;

import java.util.HashMap;
import java.util.Map;

/**
 * One weather query: a location, a request type ("current", "forecast" or "nowcasting"), the
 * provider (requestedProviderId is what the caller asked for, null letting the server choose;
 * providerId is the one in effect), an optional station and the download flags.
 */
public final class WeatherRequest {
    private final String locationId;
    private final String requestId;
    private String providerId;
    /**
     * Set only by the constructor in this class; setProviderId leaves it alone, so it keeps what
     * the caller asked for.
     */
    public String requestedProviderId;
    private String stationId;
    private boolean forceUpdate;
    private boolean noCache;
    public boolean manual;
    public boolean background;
    public String clientItem;
    public String language;
    public long downloadDelayMs;
    /**
     * The reference is final, but its entries can be changed freely, and a HashMap keeps no order.
     */
    public final Map<String, String> params = new HashMap<>();

    public WeatherRequest(String locationId, String requestId, String providerId) {
        this.locationId = locationId;
        this.requestId = requestId;
        this.providerId = providerId;
        this.requestedProviderId = providerId;
    }

    public WeatherRequest(String locationId, String requestId) {
        // With no provider, both the requested and the effective provider start as null.
        this(locationId, requestId, null);
    }

    public String getLocationId() {
        return locationId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRequestType() {
        return requestId;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    /** The provider this request resolves to, null while the server is to choose it. */
    public String getResolvedId() {
        return providerId;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public boolean isNoCache() {
        return noCache;
    }

    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }

    @Override
    public String toString() {
        // The flags appear only when true; the language, the delay and params are not printed.
        return "WeatherRequest(location=" + locationId + ", request=" + requestId + ", provider=" + providerId
                + ", requestedProvider=" + requestedProviderId + ", station=" + stationId
                + (forceUpdate ? ", force" : "") + (noCache ? ", noCache" : "") + (manual ? ", manual" : "")
                + (background ? ", background" : "") + ", clientItem=" + clientItem + ")";
    }
}
