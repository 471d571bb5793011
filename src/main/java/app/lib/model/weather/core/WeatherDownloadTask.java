/*
 * Downloads weather JSON for one WeatherRequest and checks that the response carries an update
 * time. The static builder turns the request into the query string handed to the parent download
 * task. Once the JSON arrives, doJsonComplete rejects a non-object body and a missing or
 * unparseable weather/updateTime by finishing with an error; otherwise it keeps the parsed time
 * for getUpdateTime. Start and finish are reported to the shared WeatherSettings: start before the
 * download begins, finish after the parent's own finish handling.
 */
package app.lib.model.weather.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import app.lib.model.weather.server.UrlConfig;

import rs.lib.mp.Debug;
import rs.lib.mp.Diagnostics;
import rs.lib.mp.RsError;
import rs.lib.mp.collections.KeyValueMap;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.text.IdGenerator;
import rs.lib.mp.time.Clock;

public final class WeatherDownloadTask extends JsonDownloadTask {
    public static final Companion Companion = new Companion(null);
    private final WeatherRequest request;
    private final String url;
    private long updateTime;

    public WeatherDownloadTask(WeatherRequest request) {
        // The URL is built before the request is stored, so it reflects the request's state at
        // construction; later changes to the request do not reach the download.
        super(Companion.createUrl(Companion, request));
        Intrinsics.checkNotNullParameter(request, "request");

        this.request = request;

        setManual(request.manual);
        // Holds a label from the hash code, separate from the address given to the parent.
        this.url = "WeatherDownloadTask@" + hashCode();
    }

    @Override
    protected void doJsonComplete() {
        log("doJsonComplete()");

        // A null body here is thrown as a broken invariant, unlike a non-object body, which ends
        // the task with a translated error.
        JsonElement json = getJson();
        if (json == null) {
            throw new IllegalStateException("Required value was null.");
        }

        if (!(json instanceof JsonObject)) {
            Diagnostics.instance.recordException(new IllegalStateException("Not a json object"));
            RsError error = new RsError("error", Localization.translate("Error"), "Not a json object");
            errorFinish(error);
            return;
        }

        JsonObject jsonObject = JsonElementKt.getJsonObject(json);

        // The time is the value field under weather/updateTime; an unset parse result is treated
        // as missing and checked next.
        String updateTimeString = JsonUtils.findString(JsonUtils.findObject(jsonObject, "weather/updateTime"), "value");
        updateTime = Clock.parseTime(updateTimeString);
        if (Clock.isUnset(updateTime)) {
            Diagnostics.instance.setCustomKey("updateTimeString", updateTimeString);
            Diagnostics.instance.setCustomKey("url", getUrl());
            IllegalStateException error = new IllegalStateException("updateTime missing");
            // When debugging is enabled the failure is thrown so it surfaces at once. Otherwise it
            // is recorded, the task ends with an error, and updateTime stays unset.
            if (Debug.enabled) {
                throw error;
            }
            Diagnostics.instance.recordException(error);
            errorFinish(new RsError("error", Localization.translate("Update error")));
        }
    }

    @Override
    protected void doFinish(TaskEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");

        log("doFinish()");
        super.doFinish(e);
        // Settings hear of the finish only after the parent has done its own finish handling.
        WeatherSettings.instance.onTaskFinish(this);
    }

    @Override
    protected void doStart() {
        log("doStart(), url=" + getUrl());
        // Settings hear of the start before the parent begins the download.
        WeatherSettings.instance.onTaskStart(this);
        super.doStart();
    }

    public final long getUpdateTime() {
        return this.updateTime;
    }

    public final WeatherRequest getRequest() {
        return this.request;
    }

    @Override
    protected void log(String message) {
        // Messages are checked and then dropped, so the log calls in this class produce no output.
        Intrinsics.checkNotNullParameter(message, "message");
    }

    public static final class Companion {
        private Companion() {
        }

        public static final String createUrl(Companion companion, WeatherRequest request) {
            return companion.buildUrl(request);
        }

        private final String buildUrl(WeatherRequest request) {
            // A bare gn: location with no id is reported to diagnostics, but the URL is still
            // built with it.
            if (Intrinsics.areEqual(request.getLocationId(), "gn:")) {
                Diagnostics.instance.setCustomKey("locationId", request.getLocationId());
                Diagnostics.instance.recordException(new IllegalArgumentException("unexpected locationId"));
            }
            String url = UrlConfig.instance.getBaseUrl() + "?";
            url += "request=" + request.getRequestType();
            url += "&location=" + request.getLocationId();
            if (request.getProviderId() != null) {
                url += "&provider=" + request.getProviderId();
            }
            if (request.getStationId() != null) {
                url += "&station=" + request.getStationId();
            }
            // Request params are copied into a new map so the flags below are added without
            // changing the request; being a HashMap, their order in the URL is not fixed.
            HashMap<String, String> map = new HashMap<>();
            map.putAll(request.params);
            if (request.isForceUpdate()) {
                map.put("force_update", "true");
            }
            if (request.isNoCache()) {
                // A freshly generated id makes each such URL differ from the last.
                map.put("no_cache", IdGenerator.generate());
            }
            for (Map.Entry<String, String> entry : map.entrySet()) {
                url += "&" + entry.getKey() + '=' + entry.getValue();
            }
            KeyValueMap<String, String> globalArguments = UrlConfig.globalArguments;
            Iterator<String> it = globalArguments.getKeys().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = globalArguments.get(key);
                // A global argument with a null value is sent as a bare key.
                url += value != null ? "&" + key + '=' + value : "&" + key;
            }
            int version = UrlConfig.version;
            // Version 0 is treated as unset and left out.
            if (version != 0) {
                url += "&version=" + version;
            }
            if (request.background) {
                url += "&background";
            }
            if (request.clientItem != null) {
                url += "&citem=" + request.clientItem;
            }

            // Example: with no provider, station, params, global arguments, version, flags or
            // client item, the result is base?request=T&location=L&output=json&format=2 followed
            // by the suffix.
            url += "&output=json&format=" + 2;
            if (request.manual) {
                url += "&manual";
            }
            return url + UrlConfig.instance.getUrlSuffix();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
