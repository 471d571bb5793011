/*
 * Builds the text that names where a location's weather comes from: the weather station when the
 * location has one, otherwise the title of the weather provider, or a localized "Default". The
 * instance methods all read the LocationInfo passed to the constructor. Station text is built in
 * one place, the static Companion instance, and a static wrapper exposes it. buildFullSummary
 * joins the current-weather summary and the forecast provider title.
 */
package yo.host.ui.weather;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import app.lib.model.weather.core.WeatherSettings;

import app.util.Strings;

import rs.lib.mp.locale.Localization;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.StationInfo;

public final class WeatherDescriptionFormatter {
  private final LocationInfo cityInfo;
  public static final Companion companion = new Companion();

  public WeatherDescriptionFormatter(LocationInfo cityInfo) {
    this.cityInfo = cityInfo;
  }

  /**
   * Maps a null id to localized "Default" and a known id to its provider title. An id with no
   * title gives an empty string, so callers never append null.
   */
  private final String localize(String providerId) {
    if (providerId == null) {
      return Localization.localize("Default");
    }
    String title = WeatherSettings.getProviderTitle(providerId);
    return title == null ? "" : title;
  }

  public final CharSequence buildCurrentSummary() {
    SpannableStringBuilder sb = new SpannableStringBuilder();
    String providerId = cityInfo.getProviderId("current");
    StationInfo stationInfo = cityInfo.getStationInfo();
    // A station takes precedence over any provider. With a station set and provider id "x", only
    // the station text is shown.
    if (stationInfo != null) {
      sb.append(companion.formatStationInfo(stationInfo));
    }
    else {
      sb.append(localize(providerId));
    }
    return sb;
  }

  public final CharSequence buildShortText() {
    StationInfo stationInfo = cityInfo.getStationInfo();
    CharSequence sb;
    if (stationInfo != null) {
      sb = companion.formatStationInfo(stationInfo);
    }
    else {
      String currentId = cityInfo.getProviderId("current");
      // With no provider id on the location, this falls back to the default current provider's
      // title. buildCurrentSummary shows "Default" in that case instead.
      String id = currentId != null ? currentId : WeatherSettings.getDefaultProviderId("current");
      sb = WeatherSettings.getProviderTitleFor("current", id);
      sb = sb != null ? sb : "";
    }
    return sb;
  }

  public final CharSequence buildTitle() {
    CharSequence sb;
    // The title uses the globally selected provider, not the location's own provider. A station on
    // the location still replaces it.
    String providerId = WeatherSettings.getSelectedProviderId("current");
    sb = Localization.localize("Default");
    if (providerId != null) {
      sb = WeatherSettings.getProviderTitle(providerId);
      sb = sb != null ? sb : "";
    }
    StationInfo stationInfo = cityInfo.getStationInfo();
    return stationInfo != null ? companion.formatStationInfo(stationInfo) : sb;
  }

  public final CharSequence buildFullSummary() {
    SpannableStringBuilder sb = new SpannableStringBuilder();
    String currentId = cityInfo.getProviderId("current");
    String forecastId = cityInfo.getProviderId("forecast");
    // A lone "Default" appears only when all three sources are missing. Otherwise the result reads
    // "<current> / <forecast>", and a missing forecast id puts "Default" after the slash.
    if (currentId == null && forecastId == null && cityInfo.getStationInfo() == null) {
      sb.append(Localization.localize("Default"));
    }
    else {
      sb.append(buildCurrentSummary());
      sb.append(" / ");
      sb.append(localize(forecastId));
    }
    return sb;
  }

  /**
   * Static wrapper so callers can format a station without going through the companion field.
   */
  public static final CharSequence formatStationInfo(StationInfo stationInfo) {
    return companion.formatStationInfo(stationInfo);
  }

  public static final class Companion {
    private Companion() {
    }

    public final CharSequence formatStationInfo(StationInfo stationInfo) {
      SpannableStringBuilder sb = new SpannableStringBuilder();
      sb.append(stationInfo.getName());
      String region = stationInfo.getRegion();
      // The region is prefixed in bold unless it equals the station name
      if (region != null && !Strings.isEqual(stationInfo.getName(), region)) {
        sb.insert(0, region + " ");
        // StyleSpan(1) is Typeface.BOLD and flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE. For name
        // "Central" and region "Oslo", the text becomes "Oslo Central" and the span covers indexes
        // 0 to 4.
        sb.setSpan(new StyleSpan(1), 0, region.length(), 33);
      }

      // This insertion comes after the span is set, so the span shifts right with the text and
      // still covers only the region. The final text is "Weather station: Oslo Central".
      sb.insert(0, Localization.localize("Weather station") + ": ");
      return sb;
    }
  }
}
