/*
 * Holds one set of current weather readings and keeps the derived ones in step: feels-like and dew
 * point are built on the same temperature, humidity and wind objects, and visibility is linked to
 * the sky. Readings are filled by parseJson from a JSON object or by copyFrom from another
 * instance. Both write into the existing objects, so those links hold, and writeTo serialises most
 * of them back. Each mutator calls markFresh, which clears the stale flag. A later applyChanges
 * then refreshes the derived values, sets the flag again and dispatches one change event, so
 * repeated calls fire once per round of changes.
 */
package app.lib.model.weather.core;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import app.lib.model.weather.core.part.DewPointValue;
import app.lib.model.weather.core.part.FeelsLikeValue;
import app.lib.model.weather.core.part.LinkInfo;
import app.lib.model.weather.core.part.PressureValue;
import app.lib.model.weather.core.part.SkyCondition;
import app.lib.model.weather.core.part.VisibilityBlock;
import app.lib.model.weather.core.part.VisibilityValue;
import app.lib.model.weather.core.part.WaterCondition;
import app.lib.model.weather.core.part.WeatherParams;
import app.lib.model.value.IdRef;
import app.lib.model.value.NumericValue;
import app.lib.model.value.Reading;
import app.lib.model.value.UpdateTimeValue;
import app.lib.model.value.UvIndexValue;

import rs.lib.mp.Log2;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.text.TextUtils2;

public final class Weather {
    public AlertSet alerts;

    /**
     * Notified with a null event by applyChanges, once per round of changes.
     */
    public EventDispatcher<Event> changeListeners;
    public NumericValue temperature;
    public FeelsLikeValue feelsLike;
    public SkyCondition sky;
    public WeatherParams wind;
    public WaterCondition water;
    public NumericValue humidity;
    public PressureValue pressure;
    private DewPointValue dewPoint;
    public VisibilityBlock visibility;
    public UvIndexValue ultraVioletIndex;
    private String source;
    public UpdateTimeValue updateTime;
    private RsError error;
    public String providerId;
    private String stationId;
    public LinkInfo link;
    /**
     * Set by parseJson from whether the JSON has content, and lowered when the error is the only
     * key; copied by copyFrom and reset by clear.
     */
    public boolean hasData;
    private boolean night;
    private boolean ready;
    /**
     * False means changes are pending for applyChanges. It starts true, so applyChanges does
     * nothing until some mutator has called markFresh.
     */
    private boolean stale;
    private boolean expired;

    public Weather() {
        this.changeListeners = new EventDispatcher<>();
        this.temperature = new NumericValue();
        this.sky = new SkyCondition();
        this.wind = new WeatherParams();
        this.water = new WaterCondition();
        this.humidity = new NumericValue();
        // Feels-like and dew point are given these same reading objects, not copies. The base
        // readings must therefore be refilled in place (readJson, assign, clear) rather than
        // replaced, or the derived values would stop following them.
        this.feelsLike = new FeelsLikeValue(this.temperature, this.humidity, this.wind);
        this.dewPoint = new DewPointValue(this.temperature, this.humidity);
        this.pressure = new PressureValue();
        this.visibility = new VisibilityBlock();
        this.ultraVioletIndex = new UvIndexValue();
        this.updateTime = new UpdateTimeValue();
        this.alerts = new AlertSet();
        this.stale = true;
        this.visibility.setSky(this.sky);
    }

    /**
     * Recomputes the derived values from the current base readings and marks the pending round as
     * applied.
     */
    private final void invalidate() {
        this.stale = true;
        this.feelsLike.update();
        this.visibility.update();
        this.dewPoint.update();
    }

    public final void applyChanges() {
        // Either nothing has changed since the last dispatch, or no mutator has run since
        // construction.
        if (this.stale) return;

        invalidate();

        this.changeListeners.dispatch(null);
    }

    public final void clear() {
        // Marks fresh first so the next applyChanges reports the cleared state. The error,
        // provider and station ids and night flag keep their values here. Dew point is recomputed
        // from the cleared temperature and humidity on that applyChanges.
        markFresh();

        this.temperature.clear();
        this.feelsLike.clear();
        this.sky.clear();
        this.wind.clear();
        this.water.clear();
        this.humidity.clear();
        this.pressure.clear();
        // Only the visibility value is cleared; the block keeps its link to the sky.
        this.visibility.value.clear();
        this.ultraVioletIndex.clear();
        this.source = null;
        this.updateTime.clear();
        this.hasData = false;
        this.alerts.clear();
    }

    @Override
    public final Object clone() {
        // The clone gets its own reading objects with copied values, and its own alert set.
        Weather w = new Weather();
        // The lines below add fields that copyFrom leaves out; the link is shared, not copied.
        // Setting stale after copyFrom replaces the fresh mark it made, so the clone has pending
        // changes only if the source did.
        w.copyFrom(this);
        w.providerId = this.providerId;
        w.link = this.link;
        w.night = this.night;
        w.ready = this.ready;
        w.stale = this.stale;
        w.alerts = (AlertSet) this.alerts.clone();
        return w;
    }

    public final DewPointValue getDewPoint() {
        return this.dewPoint;
    }

    public final RsError getError() {
        return this.error;
    }

    public final String getSource() {
        return this.source;
    }

    public final String getStationId() {
        return this.stationId;
    }

    public final void markFresh() {
        this.stale = false;
    }

    /** Whether the sun can show: a known cloud cover short of overcast. */
    public final boolean hasSun() {
        String clouds = this.sky.clouds.getValue();
        return clouds != null && !"overcast".equals(clouds);
    }

    /** Whether the reading is past its freshness (set by the weather's holder, not copied). */
    public final boolean isExpired() {
        return expired;
    }

    public final void setExpired(boolean value) {
        expired = value;
    }

    public final boolean isNight() {
        return this.night;
    }

    public final boolean hasAlerts() {
        // True once the alert set holds a non-null item collection, whether or not that collection
        // is empty.
        return this.alerts.items != null;
    }

    public final void parseJson(JsonObject jsonObject) {
        // Marked fresh before reading, so even a null input, which clears the readings, leads to a
        // dispatch on the next applyChanges.
        markFresh();

        if (jsonObject == null) {
            clear();
            return;
        }

        this.temperature.readJson(JsonUtils.findObject(jsonObject, "temperature"));
        // The JSON value fills only the reported part of feels-like, not the object as a whole.
        this.feelsLike.getReported().readJson(JsonUtils.findObject(jsonObject, "feelsLike"));
        this.sky.readJson(JsonUtils.findObject(jsonObject, "sky"));
        this.wind.readJson(JsonUtils.findObject(jsonObject, "wind"));
        this.water.readJson(JsonUtils.findObject(jsonObject, "water"));
        this.humidity.readJson(JsonUtils.findObject(jsonObject, "humidity"));
        this.pressure.readJson(JsonUtils.findObject(jsonObject, "pressure"));
        this.visibility.value.readJson(JsonUtils.findObject(jsonObject, "visibility"));
        this.ultraVioletIndex.readJson(JsonUtils.findObject(jsonObject, "ultraVioletIndex"));
        this.updateTime.readJson(JsonUtils.findObject(jsonObject, "updateTime"));
        // Provider and station ids come from the id field of their sub-objects, the same shape
        // writeTo produces through IdRef.
        this.providerId = JsonUtils.findString(JsonUtils.findObject(jsonObject, "provider"), "id");
        this.stationId = JsonUtils.findString(JsonUtils.findObject(jsonObject, "station"), "id");
        this.hasData = JsonUtils.instance.hasContent(jsonObject);
        JsonElement errorElement = jsonObject.get("error");
        JsonObject error = errorElement == null ? null : JsonElementKt.getJsonObject(errorElement);
        // Any earlier error is dropped, so a response without an error key leaves none.
        this.error = null;
        if (error != null) {
            // An error object alone does not count as data. For example, {"error":{...}} has size
            // 1 and gives false, while adding a temperature key gives size 2 and true.
            this.hasData = jsonObject.size() > 1;
            JsonObject e = JsonUtils.findObject(jsonObject, "error");
            String id = JsonUtils.findString(e, "id");
            // An error without an id is rejected with an exception; the message is passed on as
            // found.
            if (id == null) {
                throw new NullPointerException("id is null");
            }
            this.error = new RsError(id, JsonUtils.findString(e, "message"));
        }
    }

    public final void copyFrom(Weather other) {
        Intrinsics.checkNotNullParameter(other, "w");

        // Marked fresh so the copied values reach listeners on the next applyChanges.
        markFresh();

        this.temperature.assign(other.temperature);
        this.feelsLike.assign(other.feelsLike);
        this.sky.assign(other.sky);
        this.wind.assign(other.wind);
        this.water.assign(other.water);
        this.humidity.assign(other.humidity);
        this.pressure.assign(other.pressure);
        // The visibility block is reset, refilled and updated at once. Its derived state thus
        // follows the new value and this instance's sky straight away, rather than waiting for
        // applyChanges.
        this.visibility.reset();
        this.visibility.value.assign(other.visibility.value);
        this.visibility.update();
        this.ultraVioletIndex.assign(other.ultraVioletIndex);
        this.source = other.getSource();
        this.providerId = other.providerId;
        this.stationId = other.stationId;
        this.updateTime.assign(other.updateTime);
        this.hasData = other.hasData;

        RsError error = other.error;
        // The error goes through RsError's copy constructor, so the two instances don't share one
        // error object; night, ready, link and alerts are left for clone.
        this.error = error != null ? new RsError(error) : null;
    }

    public final void empty() {
    }

    /**
     * Like setNight and setSource, this marks fresh so the change is picked up by the next
     * applyChanges.
     */
    public final void setError(RsError error) {
        Intrinsics.checkNotNullParameter(error, "error");

        this.error = new RsError(error);

        markFresh();
    }

    public final void setNight(boolean night) {
        this.night = night;
        markFresh();
    }

    public final void setSource(String source) {
        this.source = source;
        markFresh();
    }

    /**
     * Writes readings under the same keys parseJson reads. Feels-like, source and error are not
     * written, and link is added only when set.
     */
    public final void writeTo(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");

        LinkInfo link = this.link;
        if (link != null) {
            map.put("link", link.toJson());
        }
        JsonUtils.put(map, "sky", this.sky.toJson());
        JsonUtils.put(map, "temperature", this.temperature.toJson());
        JsonUtils.put(map, "wind", this.wind.toJson());
        JsonUtils.put(map, "water", this.water.toJson());
        JsonUtils.put(map, "humidity", this.humidity.toJson());
        JsonUtils.put(map, "pressure", this.pressure.toJson());
        JsonUtils.put(map, "visibility", this.visibility.value.toJson());
        JsonUtils.put(map, "ultraVioletIndex", this.ultraVioletIndex.toJson());
        JsonUtils.put(map, "updateTime", this.updateTime.toJson());
        JsonUtils.put(map, "provider", new IdRef(this.providerId, "id").toJson());
        JsonUtils.put(map, "station", new IdRef(this.stationId, "id").toJson());
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();

        // When hasData is false a header line is added, but readings that still hold values are
        // listed after it.
        if (!this.hasData) {
            buffer.append("no weather");
            buffer.append("\n");
        }

        if (this.temperature.hasValue()) {
            // A NaN temperature is logged and printed as NaN, since roundToInt throws on NaN.
            if (Float.isNaN(this.temperature.getValue())) {
                Log2.warn("nan");
                buffer.append("temperature: NaN");
            } else {
                buffer.append("temperature: " + MathKt.roundToInt(this.temperature.getValue()));
            }
            buffer.append("\n");
        }

        if (this.feelsLike.hasValue()) {
            buffer.append("feels like: " + MathKt.roundToInt(this.feelsLike.getValue()));
            buffer.append("\n");
        }

        Reading sky = this.sky;
        if (sky.hasValue()) {
            buffer.append("sky:\n" + TextUtils2.INSTANCE.indent("" + sky));
            buffer.append("\n");
        }

        Reading wind = this.wind;
        if (wind.hasValue()) {
            buffer.append("wind:\n" + TextUtils2.INSTANCE.indent("" + wind));
            buffer.append("\n");
        }

        Reading water = this.water;
        if (water.hasValue()) {
            buffer.append("water: " + water);
            buffer.append("\n");
        }

        NumericValue humidity = this.humidity;
        if (humidity.hasValue()) {
            buffer.append("humidity: " + humidity);
            buffer.append("\n");
        }

        NumericValue pressure = this.pressure;
        if (pressure.hasValue()) {
            buffer.append("pressure: " + pressure);
            buffer.append("\n");
        }

        DewPointValue dewPoint = this.dewPoint;
        if (dewPoint.hasValue()) {
            buffer.append("dew point: " + dewPoint);
            buffer.append("\n");
        }

        VisibilityValue visibility = this.visibility.value;
        if (visibility.hasValue()) {
            buffer.append("visibility: " + visibility);
            buffer.append("\n");
        }

        Reading ultraVioletIndex = this.ultraVioletIndex;
        if (ultraVioletIndex.hasValue()) {
            buffer.append("uv:" + ultraVioletIndex);
            buffer.append("\n");
        }

        RsError error = this.error;
        if (error != null) {
            buffer.append("error: " + error);
            buffer.append("\n");
        }

        String source = this.source;
        if (source != null) {
            buffer.append("source: " + source);
            buffer.append("\n");
        }

        Reading updateTime = this.updateTime;
        if (updateTime.hasValue()) {
            buffer.append("update time:" + updateTime);
            buffer.append("\n");
        }

        // The text always ends with an empty line after the last section.
        buffer.append("\n");

        return buffer.toString();
    }
}
