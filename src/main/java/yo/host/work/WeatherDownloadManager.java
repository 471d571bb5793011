/*
 * Keeps the WorkManager weather downloads in step with what the app currently needs.
 * updateDownloadWork builds the expected downloads for the home location when a wallpaper or
 * ongoing notification is on, and for each weather widget's location. It then cancels unfinished
 * "weather_download" works that are not among them, and enqueues the expected ones when a global
 * flag allows. start runs this once and subscribes six listeners, each of which re-runs the whole
 * computation. A remote-config listener can switch the job off, which cancels every unfinished
 * work instead.
 */
package yo.host.work;

import android.annotation.TargetApi;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import rs.lib.mp.Log2;
import app.platform.SoundPoolFactory;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.host.HostApp;
import yo.host.model.HostModel;
import yo.host.model.download.DownloadPolicy;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;
import yo.widget.WidgetController.WidgetInfo;

@TargetApi(21)
public final class WeatherDownloadManager {
    /**
     * True when the last enabled computation found a current download for home: wallpaper,
     * notification, or a widget stored as "#home". Left untouched while the job is disabled.
     */
    private boolean hasCurrentWork;
    /**
     * Same as hasCurrentWork, for forecast downloads.
     */
    private boolean hasForecastWork;
    /**
     * Starts enabled; only jobControllerListener changes it.
     */
    private boolean jobEnabled = true;
    private final EventListener<Event> ongoingNotificationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Log2.log("onOngoingNotificationSwitch(), b=" + HostApp.geti().isOngoingNotificationOn());
            refreshDownloads(WeatherDownloadManager.this);
        }
    };
    private final EventListener<Event> wallpaperListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Log2.log("onWallpaperInstalledSwitch(), b=" + HostApp.geti().isWallpaperInstalled());
            refreshDownloads(WeatherDownloadManager.this);
        }
    };
    private final EventListener<Object> widgetListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object event) {
            Log2.log("onWidgetInfosChange()");
            refreshDownloads(WeatherDownloadManager.this);
        }
    };
    /**
     * The job is disabled only when background download is allowed and the remote flag is set.
     * Any other config enables it again.
     */
    private final EventListener<Object> jobControllerListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object event) {
            boolean disable;
            RemoteConfigController remoteConfig = HostApp.geti().getRemoteConfig();
            boolean backgroundAllowed = !remoteConfig.isBackgroundDownloadForbidden();
            boolean remoteValue = backgroundAllowed && remoteConfig.getBoolean("disable_job_controller_if_aggressive_background_download_allowed");
            if (backgroundAllowed && remoteValue) {
                disable = true;
            } else {
                disable = false;
            }
            // The flag is stored before the recompute, so switching it off cancels the unfinished
            // works on that same pass.
            setJobEnabled(WeatherDownloadManager.this, !disable);
            refreshDownloads(WeatherDownloadManager.this);
        }
    };
    private final EventListener<Event> homeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Log2.log("onLocationChange(), home=" + HostApp.geti().getModel().getLandscapeModel().getResolvedHomeId());
            refreshDownloads(WeatherDownloadManager.this);
        }
    };
    private final EventListener<Object> optionsListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object event) {
            refreshDownloads(WeatherDownloadManager.this);
        }
    };

    /**
     * Static entry points called by the anonymous listeners, passing the outer instance
     * explicitly.
     */
    public static final void setJobEnabled(WeatherDownloadManager weatherDownloadManager, boolean enabled) {
        weatherDownloadManager.jobEnabled = enabled;
    }

    public static final void refreshDownloads(WeatherDownloadManager weatherDownloadManager) {
        weatherDownloadManager.updateDownloadWork();
    }

    /**
     * Blocks on the future, then logs each "weather_download:"-prefixed tag of every unfinished
     * work. A work with several such tags logs each one.
     */
    private final void logWorkInfos(ListenableFuture<List<WorkInfo>> listenableFuture) throws InterruptedException, ExecutionException {
        Log2.log("running download works...");
        Iterator<WorkInfo> it = listenableFuture.get().iterator();
        while (it.hasNext()) {
            WorkInfo next = it.next();
            if (!next.getState().isFinished()) {
                Set<String> tags = next.getTags();
                for (String tag : tags) {
                    if (StringsKt.startsWith(tag, "weather_download:", false)) {
                        Log2.log(tag);
                    }
                }
            }
        }
    }

    private final void updateDownloadWork() {
        try {
            WorkManager workManager = WorkManager.getInstance(HostApp.geti().getContext());
            LocationModel locationModel = HostApp.geti().getModel().getLandscapeModel();
            // Every work tagged "weather_download". Its get() blocks and is read again for logging
            // and for cancelling.
            ListenableFuture<List<WorkInfo>> future = workManager.getWorkInfosByTag("weather_download");
            // While disabled, every unfinished work (running or queued) is cancelled, and nothing
            // new is queued.
            if (!this.jobEnabled) {
                for (WorkInfo next : future.get()) {
                    if (!next.getState().isFinished()) {
                        workManager.cancelWorkById(next.getId());
                    }
                }
                return;
            }

            HostModel model = HostApp.geti().getModel();
            HashMap<String, DownloadRequest> expectedRequestsMap = new HashMap<>();

            boolean isOngoing = HostApp.geti().isOngoingNotificationOn();
            boolean isWallpaper = HostApp.geti().isWallpaperInstalled();

            // Reset each pass so the flags describe only the current configuration.
            this.hasCurrentWork = false;
            this.hasForecastWork = false;
            if (isOngoing || isWallpaper) {
                String clientItem;
                // When both are on, the home request is labelled "wallpaper". The final else
                // cannot be reached, since the enclosing check guarantees one is true.
                if (isWallpaper) {
                    clientItem = "wallpaper";
                } else if (isOngoing) {
                    clientItem = "notification";
                } else {
                    throw new IllegalStateException("Unexpected clientItem");
                }
                this.hasCurrentWork = true;
                // Keyed by getUniqueName, for example "<homeId>/current", which the widget loop
                // later looks up.
                DownloadRequest request = new DownloadRequest(locationModel.getResolvedHomeId(), "current", clientItem);
                expectedRequestsMap.put(request.getUniqueName(), request);
                if (DownloadPolicy.isForecastDownloadEnabled()) {
                    this.hasForecastWork = true;
                    DownloadRequest forecastRequest = new DownloadRequest(locationModel.getResolvedHomeId(), "forecast", clientItem);
                    expectedRequestsMap.put(forecastRequest.getUniqueName(), forecastRequest);
                }
            }

            List<WidgetInfo> wiList = model.getWeatherWidgets().getWidgetInfos();
            int n = wiList.size();
            for (int i = 0; i < n; i++) {
                WidgetInfo wi = wiList.get(i);
                // Compares the raw widget id before normalization, so only widgets stored as
                // "#home" set the home flags.
                boolean isHomeWidget = Intrinsics.areEqual("#home", wi.locationId);
                if (isHomeWidget) {
                    this.hasCurrentWork = true;
                }
                // An unresolvable widget location throws here; the outer catch rethrows it and the
                // pass ends with nothing enqueued.
                String locationId = locationModel.resolveId(LocationIds.normalizeId(wi.locationId));
                if (locationId == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                int widgetType = wi.kind;
                // these widget kinds also need forecast downloads
                boolean isForecast = widgetType == 3 || widgetType == 6;
                // Built by hand in the same "<location>/<request>" form as getUniqueName. An
                // existing entry is reused, so a wallpaper or notification request for the same
                // resolved location keeps its client label. For example, home "L1" with the
                // wallpaper on plus a widget resolving to "L1" gives one "L1/current" request
                // labelled "wallpaper".
                String uniqueName = locationId + "/current";
                DownloadRequest request = (DownloadRequest) expectedRequestsMap.get(uniqueName);
                if (request == null) {
                    request = new DownloadRequest(locationId, "current", "widget");
                }
                expectedRequestsMap.put(uniqueName, request);
                if (isForecast) {
                    if (isHomeWidget) {
                        this.hasForecastWork = true;
                    }
                    String forecastUniqueName = locationId + "/forecast";
                    DownloadRequest forecastRequest = (DownloadRequest) expectedRequestsMap.get(forecastUniqueName);
                    if (forecastRequest == null) {
                        forecastRequest = new DownloadRequest(locationId, "forecast", "widget");
                    }
                    expectedRequestsMap.put(forecastUniqueName, forecastRequest);
                }
            }

            // IDs of works already registered under each expected request's unique-work name. A
            // request with no existing work adds nothing here.
            LinkedHashSet expectedIds = new LinkedHashSet();
            for (Map.Entry<String, DownloadRequest> entry : expectedRequestsMap.entrySet()) {
                DownloadRequest request = (DownloadRequest) entry.getValue();
                // Blocks once per expected request while collecting that request's existing works.
                ListenableFuture<List<WorkInfo>> uniqueFuture = workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.Companion.buildTag(request.getLocationId(), request.getRequestId()));
                Iterator<WorkInfo> it = uniqueFuture.get().iterator();
                while (it.hasNext()) {
                    WorkInfo info = it.next();
                    UUID id = info.getId();
                    expectedIds.add(id);
                }
            }

            logWorkInfos(future);

            // Finished works are left alone. Unfinished ones survive only if they belong to an
            // expected request.
            for (WorkInfo workInfo : future.get()) {
                if (!expectedIds.contains(workInfo.getId()) && !workInfo.getState().isFinished()) {
                    workManager.cancelWorkById(workInfo.getId());
                    Log2.log("work cancelled " + workInfo);
                }
            }

            // Without SoundPoolFactory.enabled, the pass stops after cancelling and queues
            // nothing. A request whose location info cannot be found is reported with its
            // location, client and request as extras and is skipped; the rest are handed to
            // WeatherDownloadWorker.enqueue.
            if (SoundPoolFactory.enabled) {
                Iterator it = expectedRequestsMap.entrySet().iterator();
                while (true) {
                    if (it.hasNext()) {
                        Map.Entry request = (Map.Entry) it.next();
                        DownloadRequest downloadRequest = (DownloadRequest) request.getValue();
                        if (LocationInfos.findOrNull(downloadRequest.getLocationId()) == null) {
                            Diagnostics.DiagnosticsScope diagnosticsScope = Diagnostics.Companion;
                            diagnosticsScope.setExtra("locationId", downloadRequest.getLocationId());
                            diagnosticsScope.setExtra("clientItem", downloadRequest.getClientItem());
                            diagnosticsScope.setExtra("requestId", downloadRequest.getRequestId());
                            diagnosticsScope.error(new IllegalStateException("info not found, background download skipped"));
                        } else {
                            WeatherDownloadWorker.Companion.enqueue(downloadRequest.getLocationId(), downloadRequest.getRequestId(), downloadRequest.getClientItem());
                        }
                    } else {
                        // The infinite loop ends here once every expected request has been
                        // handled.
                        return;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Every throwable, including InterruptedException and ExecutionException from get(),
            // leaves the method unchanged and undeclared.
            throw sneakyThrow(thrown);
        }
    }

    public final boolean getHasForecastWork() {
        return this.hasForecastWork;
    }

    public final boolean getHasCurrentWork() {
        return this.hasCurrentWork;
    }

    /**
     * Computes the works once, then subscribes. Any of the six events (the home moving among them)
     * triggers a full recompute.
     */
    public final void start() {
        updateDownloadWork();
        HostModel model = HostApp.geti().getModel();
        HostApp.geti().onOngoingNotificationSwitch.add(this.ongoingNotificationListener);
        HostApp.geti().onWallpaperInstalledSwitch.add(this.wallpaperListener);
        model.getWeatherWidgets().onChange.add(this.widgetListener);
        // No remote value is read at start, so the job stays enabled until the first remote-config
        // change event.
        HostApp.geti().getRemoteConfig().getOnChange().add(this.jobControllerListener);
        Options.getRead().onChange.add(this.optionsListener);
        model.getLandscapeModel().onChange.add(this.homeListener);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Plain holder without equals or hashCode; duplicates are merged only through the unique-name
     * keys of the map.
     */
    private static final class DownloadRequest {
        private String clientItem;
        private String locationId;
        private String requestId;

        public DownloadRequest(String locationId, String requestId, String clientItem) {
            this.locationId = locationId;
            this.requestId = requestId;
            this.clientItem = clientItem;
        }

        public final String getClientItem() {
            return this.clientItem;
        }

        public final String getLocationId() {
            return this.locationId;
        }

        public final String getRequestId() {
            return this.requestId;
        }

        /**
         * For example, location "L1" with request "forecast" gives "L1/forecast".
         */
        public final String getUniqueName() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.locationId);
            sb.append("/");
            sb.append(this.requestId);
            return sb.toString();
        }
    }
}
