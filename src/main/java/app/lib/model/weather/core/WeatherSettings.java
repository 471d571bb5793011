/*
 * Holds static weather state for the whole process. A fixed provider table, kept in insertion
 * order, drives the provider lists and names. Ids the user stores are checked against that table
 * before they are kept. The cache is built lazily for the current application context. Downloads
 * are tracked between onTaskStart and onTaskFinish in a list guarded by its own lock, which
 * isLoading scans, and onTaskFinish hands tasks that were not cancelled to the cache.
 */
package app.lib.model.weather.core;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rs.lib.mp.ContextHolder;
import weather.cache.WeatherCache;

/**
 * The weather providers and their defaults, the providers the user stored as defaults, the
 * weather cache, the downloads running now and the user-reported weather.
 */
public final class WeatherSettings {
    public static final WeatherSettings instance = new WeatherSettings();
    /**
     * The same object as instance, under a second name.
     */
    public static final WeatherSettings Companion = instance;

    /**
     * One shared store for the whole process.
     */
    public static final UserWeatherStore userWeatherStore = new UserWeatherStore();

    /** Provider id to its display name. */
    private static final Map<String, String> PROVIDERS = new LinkedHashMap<>();

    static {
        PROVIDERS.put("foreca", "Foreca");
        PROVIDERS.put("yrno", "yr.no");
        PROVIDERS.put("nws", "National Weather Service");
        PROVIDERS.put("metar", "METAR");
        // The "-nowcasting" suffix is what getProviderIds uses to split nowcasting providers from
        // the others.
        PROVIDERS.put("foreca-nowcasting", "Foreca");
    }

    /**
     * Maps a request id to a provider id; it holds only ids that passed normalizeProviderId.
     */
    private static final Map<String, String> storedProviderIds = new HashMap<>();
    private static final List<WeatherDownloadTask> runningTasks = new ArrayList<>();
    private static WeatherCache cache;
    private static Context cacheContext;

    private WeatherSettings() {
    }

    /**
     * The cache in the application's cache folder, made anew for a new application (which forgets
     * the downloads that an earlier one left running).
     */
    public static synchronized WeatherCache getCache() {
        Context context = ContextHolder.getContext();
        // The context is compared by identity: a different context object rebuilds the cache and
        // empties the running list.
        if (cache == null || cacheContext != context) {
            File dir = new File(context.getFilesDir(), "weather_cache");
            cache = new WeatherCache(dir.getPath());
            cacheContext = context;
            // The lock order is the class monitor first, then runningTasks. onTaskFinish releases
            // runningTasks before it calls getCache, so the two locks are never taken in the
            // reverse order.
            synchronized (runningTasks) {
                runningTasks.clear();
            }
        }
        return cache;
    }

    public static List<String> getProviderIds(String requestId) {
        List<String> ids = new ArrayList<>();
        for (String id : PROVIDERS.keySet()) {
            // Both sides are booleans. For "nowcasting" only the suffixed id is kept. For any
            // other request id, including null, the four unsuffixed ids are kept in table order.
            if (id.endsWith("-nowcasting") == "nowcasting".equals(requestId)) ids.add(id);
        }
        return ids;
    }

    public static String getDefaultProviderId(String requestId) {
        // Any request id other than "nowcasting", including null, gets the unsuffixed default.
        return "nowcasting".equals(requestId) ? "foreca-nowcasting" : "foreca";
    }

    public static String getProviderName(String id) {
        String name = PROVIDERS.get(id);
        // An unknown id is shown as the id itself.
        return name != null ? name : id;
    }

    /** The provider's name; null for no provider. */
    public static String getProviderTitle(String id) {
        return id == null ? null : getProviderName(id);
    }

    /** The provider's name, marked when it is the request's default. */
    public static String getProviderTitleFor(String requestId, String id) {
        String title = getProviderTitle(id);
        // id is non-null here because a title was found. The marker is added as plain text,
        // without translation.
        if (title != null && id.equals(getDefaultProviderId(requestId))) title += " (default)";
        return title;
    }

    public static String getStoredProviderId(String requestId) {
        return storedProviderIds.get(requestId);
    }

    public static void setStoredProviderId(String requestId, String id) {
        // An empty or unknown id, or one from the other request type's list, removes the stored
        // entry, so getSelectedProviderId falls back to the default.
        id = normalizeProviderId(requestId, id);
        if (id == null) storedProviderIds.remove(requestId);
        else storedProviderIds.put(requestId, id);
    }

    /** The provider used when a location names none: the stored one, else the default. */
    public static String getSelectedProviderId(String requestId) {
        String id = getStoredProviderId(requestId);
        return id != null ? id : getDefaultProviderId(requestId);
    }

    /** A known provider id for the request, or null for "" and unknown ids. */
    public static String normalizeProviderId(String requestId, String id) {
        if (id == null || id.isEmpty()) return null;
        // Membership is checked against the list for this request type only.
        return getProviderIds(requestId).contains(id) ? id : null;
    }

    /**
     * Whether a download for the location and request is running; with a provider id, only
     * downloads of that provider count.
     */
    public static boolean isLoading(String locationId, String requestId, String resolvedId) {
        synchronized (runningTasks) {
            for (WeatherDownloadTask task : runningTasks) {
                WeatherRequest r = task.getRequest();
                // Tasks for other locations or request types are skipped.
                if (!r.getLocationId().equals(locationId) || !r.getRequestId().equals(requestId)) continue;
                // A null provider id matches a download of any provider.
                if (resolvedId == null || resolvedId.equals(r.getProviderId())) return true;
            }
        }
        return false;
    }

    public void onTaskStart(WeatherDownloadTask task) {
        synchronized (runningTasks) {
            runningTasks.add(task);
        }
    }

    /** Every finished download lands in the cache, unless it was cancelled. */
    public void onTaskFinish(WeatherDownloadTask task) {
        synchronized (runningTasks) {
            // The task is removed before the cache sees it, so isLoading is already false while
            // onDownloadFinished runs.
            runningTasks.remove(task);
        }
        // A cancelled task only leaves the running list.
        if (!task.isCancelled()) {
            getCache().onDownloadFinished(task);
        }
    }
}
