/*
 * Holds the weather-settings state for one location and applies the user's provider and station
 * choices to it. setLocationId (or selectHome) resolves the given id twice: into a provider-side
 * LocationInfo kept as currentInfo, and into a forecast LocationInfo. The remaining methods read
 * or edit currentInfo. Handlers called with apply set apply the info and then invalidate and
 * re-apply the shared LocationModel. Before a successful setLocationId, edits of currentInfo are
 * skipped and createBundle throws.
 */
package yo.host.ui.weather.currentsettings;

import android.os.Bundle;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.lib.model.weather.core.WeatherSettings;

import app.util.Strings;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.Log2;
import rs.lib.mp.astro.TimeHelper;
import rs.lib.mp.geo.LatLng;
import rs.lib.mp.time.Clock;

import yo.host.HostApp;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;
import yo.lib.mp.model.location.StationInfo;

public final class WeatherSettingsController {
    public static final Companion Companion = new Companion(null);
    /**
     * Taken once at construction from the host app's landscape model. invalidate/apply on it here
     * act on that shared model.
     */
    private final LocationModel locationModel = HostApp.geti().getModel().getLandscapeModel();
    /**
     * Built on first use through getTimeHelper and then reused. isNight sets its time before every
     * read, so no earlier time carries over.
     */
    private final Lazy timeHelperLazy = LazyKt.lazy(TimeHelperInit.INSTANCE);
    /**
     * Set only when resolveIdOrNull succeeds; a later failed resolution leaves the previous info
     * in place.
     */
    private LocationInfo currentInfo;
    private LocationInfo forecastInfo;
    /**
     * Kept exactly as passed, because getGeoLocation compares it literally with "#home".
     */
    private String locationId;
    /**
     * Null when the last setLocationId could not resolve a provider id; createBundle refuses to
     * run then.
     */
    private String providerLocationId;

    private TimeHelper getTimeHelper() {
        return (TimeHelper) this.timeHelperLazy.getValue();
    }

    /**
     * Applies the info first, then invalidates and re-applies the model, in the same order the
     * provider handlers use when apply is true.
     */
    public final void refresh() {
        LocationInfo locationInfo = this.currentInfo;
        if (locationInfo != null) {
            locationInfo.apply();
        }
        this.locationModel.invalidate();
        this.locationModel.apply();
    }

    /**
     * Requires a resolved provider id, else throws RuntimeException. Coordinates are always
     * written, from getGeoLocation. The location id and night flag are added only when currentInfo
     * exists.
     */
    public final Bundle createBundle() {
        String newId = this.providerLocationId;
        if (newId == null) {
            throw new RuntimeException("locationId missing");
        } else {
            Bundle b = new Bundle();
            LatLng geo = getGeoLocation();
            b.putDouble(WeatherSettingsExtras.EXTRA_LATITUDE, geo.getLatitude());
            b.putDouble(WeatherSettingsExtras.EXTRA_LONGITUDE, geo.getLongitude());

            LocationInfo currentInfo = this.currentInfo;
            if (currentInfo != null) {
                b.putString(WeatherSettingsExtras.EXTRA_LOCATION_ID, currentInfo.getId());
                // Night is judged at the current clock time for this info's location descriptor.
                b.putBoolean(WeatherSettingsExtras.EXTRA_IS_NIGHT, isNight(Clock.currentTimeMillis(), currentInfo));
            }
            return b;
        }
    }

    public final LocationInfo getCurrentInfo() {
        return this.currentInfo;
    }

    /**
     * Falls back to the default forecast provider when there is no currentInfo or it stores none.
     * The id is normalized, and a null result becomes "", so callers never get null.
     */
    public final String getForecastProviderId() {
        String forecastProviderId = getProviderId("forecast");
        if (forecastProviderId == null) {
            forecastProviderId = WeatherSettings.getDefaultProviderId("forecast");
        }
        String mnFormecastProvider = WeatherSettings.normalizeProviderId("forecast", forecastProviderId);
        return mnFormecastProvider == null ? "" : mnFormecastProvider;
    }

    public final LocationInfo getForecastInfo() {
        return this.forecastInfo;
    }

    /**
     * Returns null without currentInfo; otherwise the info's stored provider for that request
     * kind, such as "current" or "forecast".
     */
    public final String getProviderId(String requestId) {
        LocationInfo locationInfo = this.currentInfo;
        if (locationInfo == null) {
            return null;
        } else {
            return locationInfo.getProviderId(requestId);
        }
    }

    /**
     * Uses the model's geo point only when geolocation is enabled and locationId is literally
     * "#home". Otherwise it uses the info's descriptor, or (0.0, 0.0) when there is no info.
     */
    public final LatLng getGeoLocation() {
        double latitude;
        double longitude;
        LocationInfo info = this.currentInfo;
        if (!this.locationModel.isGeoLocationEnabled() || !Strings.areEqual(this.locationId, "#home")) {
            if (info != null) {
                latitude = info.getLocationDescriptor().getLatitude();
                longitude = info.getLocationDescriptor().getLongitude();
            } else {
                longitude = 0.0;
                latitude = 0.0;
            }
        } else {
            LatLng geoHome = this.locationModel.getGeoPoint();
            latitude = geoHome.getLatitude();
            longitude = geoHome.getLongitude();
        }
        return new LatLng(latitude, longitude);
    }

    public final void selectHome() {
        setLocationId(this.locationModel.getHomeId());
    }

    /**
     * locationId and providerLocationId are stored before the forecast resolution. If resolveId
     * then returns null, IllegalStateException leaves those fields updated but forecastInfo
     * unchanged.
     */
    public final void setLocationId(String locationId) {
        this.locationId = locationId;

        String providerLocationId = this.locationModel.resolveIdOrNull(locationId);
        if (providerLocationId == null) {
            providerLocationId = null;
        } else {
            this.currentInfo = LocationInfos.get(providerLocationId);
        }
        this.providerLocationId = providerLocationId;

        String forecastLocationId = this.locationModel.resolveId(locationId);
        if (forecastLocationId == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            this.forecastInfo = LocationInfos.get(forecastLocationId);
        }
    }

    /**
     * Sets the shared helper's time, then reads the offset for the location. A value of -3 gives
     * true; 0 or any positive value gives false.
     */
    public final boolean isNight(long time, LocationInfo locationInfo) {
        getTimeHelper().setTime(time);
        return getTimeHelper().getOffset(locationInfo.getLocationDescriptor()).value < 0;
    }

    /**
     * When apply is true the model is invalidated and re-applied even without currentInfo.
     * resetStation clears the chosen station along with the provider change.
     */
    public final void onCurrentProviderSelected(String providerId, boolean resetStation, boolean apply) {
        Log2.i("WeatherSettingsUtil", "onCurrentProviderSelected: " + providerId + ", apply=" + apply);
        LocationInfo locationInfo = this.currentInfo;
        if (locationInfo != null) {
            locationInfo.setProviderId("current", providerId);
            if (resetStation) {
                locationInfo.setStation(null);
            }
            if (apply) {
                locationInfo.apply();
            }
        }
        if (apply) {
            this.locationModel.invalidate();
            this.locationModel.apply();
        }
    }

    public final void onForecastProviderSelected(String providerId, boolean apply) {
        Log2.i("WeatherSettingsUtil", "onForecastProviderSelected: " + providerId + ", apply=" + apply);
        // An empty id is reported to diagnostics and stored as null, the same value resetProvider
        // writes.
        if (Intrinsics.areEqual("", providerId)) {
            Diagnostics.DiagnosticsScope diagnosticsScope = Diagnostics.Companion;
            diagnosticsScope.error(new IllegalStateException("WeatherSettingsController.onForecastProviderSelected(), providerId is empty string"));
            providerId = null;
        }
        LocationInfo locationInfo = this.currentInfo;
        if (locationInfo != null) {
            locationInfo.setProviderId("forecast", providerId);
            if (apply) {
                locationInfo.apply();
            }
        }

        if (apply) {
            this.locationModel.invalidate();
            this.locationModel.apply();
        }
    }

    /**
     * Unlike the provider handlers, apply here only applies the info and never touches the
     * location model.
     */
    public final void onStationSelected(String providerId, StationInfo stationInfo, boolean apply) {
        StringBuilder sb = new StringBuilder();
        sb.append("onStationSelected: providerId=");
        sb.append((Object) providerId);
        sb.append(", st=");
        sb.append(stationInfo);
        sb.append(", apply=");
        sb.append(apply);
        Log2.i("WeatherSettingsUtil", sb.toString());
        LocationInfo locationInfo = this.currentInfo;
        if (locationInfo != null) {
            locationInfo.setProviderId("current", providerId);
            locationInfo.setStation(stationInfo);
            if (apply) {
                locationInfo.apply();
            }
        }
    }

    /**
     * Clears the stored provider for the request kind, and for "current" also the station. Nothing
     * is applied, so a later refresh or apply call must follow.
     */
    public final void resetProvider(String request) {
        LocationInfo locationInfo = this.currentInfo;
        if (locationInfo != null) {
            locationInfo.setProviderId(request, null);
            if (Intrinsics.areEqual("current", request)) {
                locationInfo.setStation(null);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
