/*
 * Turns Foreca time lists (ISO time strings plus the index of the current one) into ordered lists
 * of ForecastFrame objects for an animation timeline. createTimes picks a builder by product and
 * works on one TimesData. createTimeline works on CapabilitiesData: it sends the two precipitation
 * products through createTimes and each radar product through buildCapabilityTimes, which joins
 * past radar frames with upcoming frames taken from the 15-minute precipitation forecast. The
 * builders share no state; each starts from timesData.current and stops once its own frame caps
 * are reached.
 */
package app.weather.radar.timeline;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import rs.lib.mp.text.Duration;
import rs.lib.mp.time.Clock;
import rs.weather.radar.foreca.model.CapabilitiesData;
import rs.weather.radar.foreca.model.ImageData;
import rs.weather.radar.foreca.model.TimesData;

/*
 * This class builds timeline for each foreca product.
 */
public final class TimelineBuilder
{
  /**
   * Shared singleton; the static createTimes calls the private builders through it.
   */
  public static final TimelineBuilder instance = new TimelineBuilder();

  private TimelineBuilder() {

  }

  /**
   * Builds the list of frames for the given product from its times data.
   *
   * @param timesData a standard resource produced by Foreca servers
   * @return a list of frames
   */
  static public List<ForecastFrame> createTimes(ForecaProduct type, TimesData timesData)
  {
    // Stays null only if the switch matches nothing, but the default branch catches every product
    // not listed.
    List<ForecastFrame> result = null;

    switch (type)
    {
    case FORECA_PRECIP_FORECAST_15MIN:
      result = instance.buildPrecipTimes(type, timesData);
      break;
    case FORECA_EU_RADAR:
    case FORECA_NA_RADAR:
    case FORECA_AUSTRALIA_RADAR:
      result = instance.buildRadarTimes(type, timesData);
      break;
    case FORECA_JAPAN_RADAR:
      result = instance.buildJapanTimes(type, timesData);
      break;
    // Covers FORECA_PRECIP_FORECAST and any other product not named above.
    default:
      result = instance.buildStandardTimes(type, timesData);
    }

    return result;
  }

  private List<ForecastFrame> buildStandardTimes(ForecaProduct product, TimesData timesData)
  {
    List<ForecastFrame> result = new ArrayList<>();

    int currentDataIndex = timesData.current;
    // Window opens two entries before the current one and is clamped to 0, so a current index of 1
    // starts at 0.
    int startIndex = RangesKt.coerceAtLeast(currentDataIndex - 2, 0);
    int frameCount = 4;

    // The four radar products reach six entries back and six forward instead.
    if (product == ForecaProduct.FORECA_EU_RADAR || product == ForecaProduct.FORECA_NA_RADAR || product == ForecaProduct.FORECA_AUSTRALIA_RADAR || product == ForecaProduct.FORECA_JAPAN_RADAR)
    {
      startIndex = RangesKt.coerceAtLeast(currentDataIndex - 6, 0);
      frameCount = 6;
    }

    if (startIndex == currentDataIndex && currentDataIndex > 0)
    {
      startIndex = currentDataIndex - 1;
    }

    List<String> availableTimes = timesData.available;
    if (availableTimes == null) throw new IllegalStateException("Required value was null.");

    // End is current plus frameCount, clamped to the last list index; for current 10 and 4 frames
    // this is 14, or less when the list is shorter.
    int maxEndIndex = currentDataIndex + frameCount;
    int endIndex = RangesKt.coerceAtMost(maxEndIndex, CollectionsKt.getLastIndex(availableTimes));

    if (startIndex < 0)
    {
      while (startIndex < 0)
      {
        // reduce frame count
        frameCount >>= 1;
        startIndex = currentDataIndex - frameCount;
      }

      // shift the end index forward
      int indexShiftForward = currentDataIndex - startIndex;
      endIndex = RangesKt.coerceAtMost(maxEndIndex + indexShiftForward, CollectionsKt.getLastIndex(availableTimes));
    }

    // Example: current 5 in a 20-entry list gives indices 3 to 9, seven frames, with index 5
    // flagged as current.
    for (int i = startIndex; i <= endIndex; i++)
    {
      // A "Z" suffix marks the string as UTC before parsing; only this builder appends it.
      String time = availableTimes.get(i) + "Z";

      long ms = Clock.parseIsoTime(time);
      ForecastFrame forecastFrame = new ForecastFrame(ms, product);
      if (i == currentDataIndex)
      {
        forecastFrame.current = true;
      }

      result.add(forecastFrame);
    }

    return result;
  }

  private List<ForecastFrame> buildPrecipTimes(ForecaProduct product, TimesData timesData)
  {
    List<ForecastFrame> result = new ArrayList<>();

    List<String> availableTimes = timesData.available;
    if (availableTimes == null) throw new IllegalStateException("Required value was null.");

    // Must be a valid index into availableTimes, or get() below throws.
    int currentIndex = timesData.current;

    int timeindex = currentIndex;
    long msPrev = 0;
    long ms;

    // add first item and all consequent 1 hour items
    String time = availableTimes.get(currentIndex);
    ms = Clock.parseIsoTime(time);
    // The current entry is always the first frame and the reference for the hourly pass.
    ForecastFrame forecastFrame = new ForecastFrame(ms, product, true);
    result.add(forecastFrame);
    msPrev = forecastFrame.getTime();

    // Starting at currentIndex makes the first pass compare the current entry with itself; its
    // time is not later, so it is skipped. At most 13 frames come from this pass.
    for (int i = currentIndex; i < availableTimes.size(); i++)
    {
      if (result.size() >= 13)
      {
        break;
      }
      time = availableTimes.get(i);
      ms = Clock.parseIsoTime(time);

      if (ms > forecastFrame.getTime())
      {
        // Gap is measured from the previous list entry (msPrev), not from the last added frame, so
        // a dense 15-minute list still passes the one-hour test.
        long delta = ms - msPrev;
        long durationHours = Duration.fromMillis(delta).getHours();
        int minuteOffset = (int)Clock.getMinutes(ms);

        // Only entries on a full hour with zero seconds become frames.
        if ((durationHours <= 1) && (minuteOffset == 0) &&
            (Clock.getSeconds(ms) == 0))
        {
          ForecastFrame timeStep = new ForecastFrame(ms, product);
          result.add(timeStep);
          // Remembers the list index of the last hourly frame so the three-hour pass starts there.
          timeindex = i;
        }
      }
      msPrev = ms;
    }

    // add the remaining items that are at 3 hour intervals
    forecastFrame = result.get(result.size() - 1);
    long msLastAdded = forecastFrame.getTime();
    msPrev = msLastAdded;

    // Starts at the last hourly frame's own index; that entry has a zero gap and is never added
    // twice. The cap of 17 is checked once per entry, before the two-frame branch below.
    for (int i = timeindex; i < availableTimes.size(); i++)
    {
      if (result.size() >= 17)
      {
        break;
      }
      time = availableTimes.get(i);
      ms = Clock.parseIsoTime(time);
      int minuteOffset = (int)Clock.getMinutes(ms);

      // Entries off the full hour are skipped before msPrev is updated, so msPrev always holds the
      // last full-hour entry seen.
      if (minuteOffset != 0)
      {
        continue;
      }
      long delta = ms - msLastAdded;
      long durationHours = Duration.fromMillis(delta).getHours();
      // Example: last added 12:00 and the next full-hour entry is 15:00, so 15:00 is added.
      if (durationHours == 3)
      {
        ForecastFrame timeStep = new ForecastFrame(ms, product);
        result.add(timeStep);
        msLastAdded = ms;
      }
      else if (durationHours > 3)
      {
        // also add the previous full-hour step to fill the gap
        ForecastFrame hundredMinuteTimeStep = new ForecastFrame(msPrev, product);
        result.add(hundredMinuteTimeStep);
        ForecastFrame threeHourForecastFrame = new ForecastFrame(ms, product);
        result.add(threeHourForecastFrame);
        msLastAdded = ms;
      }
      msPrev = ms;
    }

    return result;
  }

  private List<ForecastFrame> buildJapanTimes(ForecaProduct product, TimesData timesData)
  {
    List<ForecastFrame> result = new ArrayList<>();

    List<String> availableTimes = timesData.available;
    if (availableTimes == null) throw new IllegalStateException("Required value was null.");

    // Index of the current entry; it must be valid, or get() below throws.
    int timeIndex = timesData.current;

    String time = availableTimes.get(timeIndex);
    long ms = Clock.parseIsoTime(time);
    ForecastFrame currentFrane = new ForecastFrame(ms, product);
    currentFrane.current = true;
    result.add(currentFrane);

    // Walks back from the current entry, prepending entries on :00 or :30 with zero seconds, until
    // the list holds 7 frames (up to 6 past ones).
    for (int i = timeIndex - 1; i >= 0; i--)
    {
      if (result.size() >= 7)
      {
        break;
      }
      time = availableTimes.get(i);
      ms = Clock.parseIsoTime(time);
      int minuteOffset = (int)Clock.getMinutes(ms);
      boolean isValid = (minuteOffset == 0) || (minuteOffset == 30);
      boolean needsToBeAdded = (Clock.getSeconds(ms) == 0) && isValid;

      if (needsToBeAdded)
      {
        ForecastFrame frame = new ForecastFrame(ms, product);
        result.add(0, frame);
      }
    }

    // Future frames fill the list up to 10 in total, so fewer past frames leave room for more
    // future ones.
    for (int i = timeIndex + 1; i < availableTimes.size(); i++)
    {
      if (result.size() >= 10)
      {
        break;
      }
      time = availableTimes.get(i);
      ms = Clock.parseIsoTime(time);
      int minuteOffset = (int)Clock.getMinutes(ms);
      boolean isValid = (minuteOffset == 0) || (minuteOffset == 30);
      ForecastFrame lastFrame = result.get(result.size() - 1);
      long delta = ms - lastFrame.getTime();
      // An entry is added only when Duration reports at most 30 minutes since the last frame in
      // the list; the walk goes on past a larger gap but later entries are then further still from
      // that frame.
      boolean timeFoundToBeWithinOneHour = (Duration.fromMillis(delta).getMinutes() <= 30);
      boolean needsToBeAdded = timeFoundToBeWithinOneHour && isValid && (Clock.getSeconds(ms) == 0);

      if (needsToBeAdded)
      {
        ForecastFrame ftts = new ForecastFrame(ms, product);
        result.add(ftts);
      }
    }

    return result;
  }

  private List<ForecastFrame> buildCapabilityTimes(ForecaProduct product, CapabilitiesData cData)
  {
    List<ForecastFrame> result = new ArrayList<>();
    // Throws when the capabilities lack this product's image data, its times or its time list.
    ImageData imageData = cData.getImageData(product.getCode());
    if (imageData == null) throw new IllegalStateException("Required value was null.");
    TimesData timesData = imageData.times;
    if (timesData == null) throw new IllegalStateException("Required value was null.");

    List<String> availableTimes = timesData.available;
    if (availableTimes == null) throw new IllegalStateException("Required value was null.");
    int timeIndex = timesData.current;

    String time = availableTimes.get(timeIndex);
    long ms = Clock.parseIsoTime(time);
    ForecastFrame currentFrame = new ForecastFrame(ms, product);
    currentFrame.current = true;
    result.add(currentFrame);

    List<ForecastFrame> timesRequiringPrecipitationForecast = new ArrayList<>();
    // Past frames come from the product's own list: entries on :00 or :30 with zero seconds, up to
    // six, prepended so the list stays in time order.
    for (int i = timeIndex - 1; i >= 0; i--)
    {
      if (result.size() >= 21)
      {
        break;
      }
      if (timesRequiringPrecipitationForecast.size() >= 6)
      {
        break;
      }

      time = availableTimes.get(i);
      ms = Clock.parseIsoTime(time);
      int minuteOffset = (int)Clock.getMinutes(ms);
      boolean isValid = (minuteOffset == 0) || (minuteOffset == 30);
      boolean needsToBeAdded = (Clock.getSeconds(ms) == 0) && isValid;

      if (needsToBeAdded)
      {
        ForecastFrame frame = new ForecastFrame(ms, product);
        result.add(0, frame);
        // Counts past frames only; the list is cleared before each later pass and reused as a
        // per-pass counter.
        timesRequiringPrecipitationForecast.add(frame);
      }
    }

    ForecaProduct precipForecastProduct = ForecaProduct.FORECA_PRECIP_FORECAST_15MIN;
    // Upcoming frames come from the 15-minute precipitation forecast, not from the radar product.
    imageData = cData.getImageData(precipForecastProduct.getCode());
    if (imageData == null) throw new IllegalStateException("Required value was null.");
    timesData = imageData.times;
    if (timesData == null) throw new IllegalStateException("Required value was null.");

    availableTimes = timesData.available;
    if (availableTimes == null) throw new IllegalStateException("Required value was null.");

    // Default start for the two-hour pass when the 15-minute pass below processes no entry.
    timeIndex = timesData.current + 1;
    // After the backward walk, the last frame is still the current radar frame, so the first gap
    // is measured from it.
    long lastTime = result.get(result.size() - 1).getTime();
    // Compared directly with the minutes Duration reports for each gap.
    long fifteenMinutes = 15;

    timesRequiringPrecipitationForecast.clear();
    // Follows consecutive forecast entries while each is at most 15 minutes after the previous
    // entry; only full-hour ones become frames, up to 12, and the first larger gap ends the pass.
    for (int i = timesData.current + 1; i < availableTimes.size(); i++)
    {
      if (result.size() >= 21)
      {
        break;
      }
      if (timesRequiringPrecipitationForecast.size() >= 12)
      {
        break;
      }

      time = availableTimes.get(i);
      ms = Clock.parseIsoTime(time);
      long delta = ms - lastTime;
      boolean timeFoundToBeWithinOneHour = (Duration.fromMillis(delta).getMinutes() <= fifteenMinutes);
      lastTime = ms;

      if (timeFoundToBeWithinOneHour)
      {
        int minuteOffset = (int)Clock.getMinutes(ms);
        boolean isValid = (minuteOffset == 0);

        if (isValid)
        {
          ForecastFrame ftts = new ForecastFrame(ms, precipForecastProduct);
          result.add(ftts);
          timesRequiringPrecipitationForecast.add(ftts);
        }
        // the next pass continues from the last index processed here
        timeIndex = i;
        continue;
      }
      break;
    }

    timesRequiringPrecipitationForecast.clear();
    for (int i = timeIndex; i < availableTimes.size(); i++)
    {
      if (result.size() >= 21)
      {
        break;
      }
      if (timesRequiringPrecipitationForecast.size() >= 12)
      {
        break;
      }

      ForecastFrame lastFrame = result.get(result.size() - 1);
      // The pass stops once the last frame lies more than 24 hours after the current radar frame.
      long delta = lastFrame.getTime() - currentFrame.getTime();
      boolean timeFoundToBeWithinOneDay = (Duration.fromMillis(delta).getHours() <= 24);
      if (!timeFoundToBeWithinOneDay)
      {
        break;
      }

      time = availableTimes.get(i);
      ms = Clock.parseIsoTime(time);
      int minuteOffset = (int)Clock.getMinutes(ms);
      boolean isValid = (minuteOffset == 0);
      if (isValid)
      {
        lastFrame = result.get(result.size() - 1);
        delta = ms - lastFrame.getTime();
        // A full-hour entry is added only when it is at least two hours after the last frame,
        // which thins the list to two-hour steps; the 21-frame cap still applies.
        boolean timeFoundToBeAtLeastTwoHours = (Duration.fromMillis(delta).getHours() >= 2);

        if (timeFoundToBeAtLeastTwoHours)
        {
          ForecastFrame ftts = new ForecastFrame(ms, precipForecastProduct);
          result.add(ftts);
          timesRequiringPrecipitationForecast.add(ftts);
        }
      }
    }

    return result;
  }

  private List<ForecastFrame> buildRadarTimes(ForecaProduct product, TimesData timesData)
  {
    List<ForecastFrame> result = new ArrayList<>();

    List<String> availableTimes = timesData.available;
    if (availableTimes == null) throw new IllegalStateException("Required value was null.");

    // Index of the current entry; it must be valid, or get() below throws.
    int timeIndex = timesData.current;

    String time = availableTimes.get(timeIndex);
    long ms = Clock.parseIsoTime(time);
    ForecastFrame currentFrame = new ForecastFrame(ms, product);
    currentFrame.current = true;
    result.add(currentFrame);

    // Same backward walk as the Japan builder: up to 6 past frames on :00 or :30.
    for (int i = timeIndex - 1; i >= 0; i--)
    {
      if (result.size() >= 7)
      {
        break;
      }
      time = availableTimes.get(i);
      ms = Clock.parseIsoTime(time);

      int minuteOffset = (int)Clock.getMinutes(ms);
      boolean isValid = (minuteOffset == 0) || (minuteOffset == 30);

      boolean needsToBeAdded = (Clock.getSeconds(ms) == 0) && isValid;

      if (needsToBeAdded)
      {
        ForecastFrame frame = new ForecastFrame(ms, product);
        result.add(0, frame);
      }
    }

    // Near-term frames within 30 minutes of the last frame fill the list up to 10 frames.
    for (int i = timeIndex + 1; i < availableTimes.size(); i++)
    {
      if (result.size() >= 10)
      {
        break;
      }
      time = availableTimes.get(i);
      ms = Clock.parseIsoTime(time);

      int minuteOffset = (int)Clock.getMinutes(ms);
      boolean isValid = (minuteOffset == 0) || (minuteOffset == 30);
      ForecastFrame lastFrame = result.get(result.size() - 1);
      long delta = ms - lastFrame.getTime();
      boolean timeFoundToBeWithinOneHour = (Duration.fromMillis(delta).getMinutes() <= 30);

      boolean needsToBeAdded = timeFoundToBeWithinOneHour && isValid && (Clock.getSeconds(ms) == 0);

      if (needsToBeAdded)
      {
        ForecastFrame ftts = new ForecastFrame(ms, product);
        result.add(ftts);
      }
    }

    // Starts four entries past the current one and adds full-hour entries whose gap from the last
    // frame has an hours value above 1, until 17 frames.
    for (int i = timeIndex + 4; i < availableTimes.size(); i++)
    {
      if (result.size() >= 17)
      {
        break;
      }
      time = availableTimes.get(i);
      ms = Clock.parseIsoTime(time);

      int minuteOffset = (int)Clock.getMinutes(ms);
      boolean isValid = minuteOffset == 0;
      ForecastFrame lastFrame = result.get(result.size() - 1);
      long delta = ms - lastFrame.getTime();
      // With a gap whose hours value is exactly 1 nothing is added, so steps here are at least two
      // hours by this measure.
      boolean timeFoundToBeAtLeastAnHour = (Duration.fromMillis(delta).getHours() > 1);
      boolean needsToBeAdded = isValid && timeFoundToBeAtLeastAnHour && (Clock.getSeconds(ms) == 0);
      if (needsToBeAdded)
      {
        ForecastFrame frame = new ForecastFrame(ms, product);
        result.add(frame);
      }
    }

    return result;
  }

  /**
   * Builds the timeline for the given product from the capabilities data.
   *
   * @param capabilitiesData data from the capabilities
   * @return the list of frames, or null for an unsupported product
   */
  public List<ForecastFrame> createTimeline(ForecaProduct product, CapabilitiesData capabilitiesData)
  {
    List<ForecastFrame> result = null;

    // Products not listed leave the result null; throws IllegalStateException when the needed
    // image data or times are missing.
    switch (product)
    {
    case FORECA_PRECIP_FORECAST_15MIN:
    // FORECA_PRECIP_FORECAST reaches the default branch of createTimes and uses the standard
    // window.
    case FORECA_PRECIP_FORECAST:
        ImageData data = capabilitiesData.getImageData(product.getCode());
        if (data == null) throw new IllegalStateException("Required value was null.");
        TimesData timesdata = data.times;
        if (timesdata == null) throw new IllegalStateException("Required value was null.");
        result = createTimes(product, timesdata);
      break;
    case FORECA_EU_RADAR:
    case FORECA_NA_RADAR:
    case FORECA_AUSTRALIA_RADAR:
    case FORECA_JAPAN_RADAR:
        // Radar products need the whole capabilities object because their future frames come from
        // the precipitation forecast.
        result = buildCapabilityTimes(product, capabilitiesData);
      break;
    }

    return result;
  }
}
