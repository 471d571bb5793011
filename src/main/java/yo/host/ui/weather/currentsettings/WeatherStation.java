/*
 * Wraps a StationInfo with a provider id, a position and a distance given separately, so one
 * object serves as a list row and a map marker. Name, id, region and address always come from the
 * StationInfo; the position and distance come only from the constructor. Beside the inherited
 * temperature, the icon is the only field that can change.
 */
package yo.host.ui.weather.currentsettings;

import yo.lib.mp.model.location.StationInfo;

/**
 * A weather station near the location: a row of the settings list and a marker on the stations
 * map. Premium stations need the full version.
 */
public class WeatherStation extends WeatherSourceItem {
    private final String providerId;
    private final StationInfo stationInfo;
    private final boolean premiumOnly;
    private final double latitude;
    private final double longitude;
    private final float distanceKm;
    /**
     * The constructor never sets it, so it keeps its default until setIconId runs.
     */
    private int iconId;

    public WeatherStation(StationInfo stationInfo, String providerId, double latitude, double longitude,
                          float distanceKm, boolean premiumOnly) {
        // The row's id is the StationInfo id, the same value getCode returns, and its text is the
        // station name.
        super(ItemType.TYPE_STATION, stationInfo.getId(), stationInfo.getName());
        this.stationInfo = stationInfo;
        this.providerId = providerId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distanceKm = distanceKm;
        this.premiumOnly = premiumOnly;
    }

    public String getProviderId() {
        return providerId;
    }

    public StationInfo getStationInfo() {
        return stationInfo;
    }

    public boolean isPremiumOnly() {
        return premiumOnly;
    }

    public boolean isPremium() {
        // Returns the same flag as isPremiumOnly.
        return premiumOnly;
    }

    /** The provider's icon; 0 for none. */
    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public CharSequence getTitle() {
        return stationInfo.getName();
    }

    /** The region, shown bold after the name. */
    public String getSubtitle() {
        return stationInfo.getRegion();
    }

    public boolean isSubtitleBold() {
        return true;
    }

    /** NaN when unknown. */
    public float getDistanceKm() {
        return distanceKm;
    }

    public String getName() {
        return stationInfo.getName();
    }

    /** The station's code, its id at the provider. */
    public String getCode() {
        return stationInfo.getId();
    }

    public String getSummary() {
        String address = stationInfo.getAddress();
        // An address that is empty but not null is still returned; the region is used only when
        // getAddress returns null.
        return address != null ? address : stationInfo.getRegion();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
