/*
 * Rotates a "current" landscape id on a periodic schedule. A download worker prepares the next id
 * and reports it through onNextReady. After the current landscape has been seen (seeCurrent) and
 * its local switch time has passed, switchLandscape promotes next to current, appends the old id
 * to a bounded history, increments the counter and schedules the next download after a random
 * delay. State is persisted with saveToJson/loadFromJson, and the setters call host.invalidate
 * only once a load has happened. Switches within the process run on tickTimer, while downloads go
 * through unique WorkManager work.
 */
package yo.host;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rs.lib.android.json.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.Config;
import rs.lib.mp.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.time.RepeatTimer;

import yo.host.model.AppStore;
import yo.host.model.PlatformInfo;
import rs.lib.mp.ContextHolder;
import rs.lib.mp.thread.ThreadController;

public final class RandomLandscapeController {
    /**
     * Dispatched with a null event after every switchLandscape.
     */
    public final EventDispatcher<Event> changed;
    private LandscapeHost2 host;

    /**
     * GMT ms at which the next download should start; set on each tick to now plus a random delay,
     * and read by computeLoadDelay.
     */
    private long nextLoadTime;

    /**
     * Maximum number of history entries; switchLandscape removes the oldest entry once this is
     * exceeded.
     */
    private final int historyLimit = 7;


    /**
     * Fires the tick once per start, with a default delay of 86,400,000 ms (24 h); scheduleSwitch
     * sets the real delay before each start.
     */
    private final RepeatTimer tickTimer = new RepeatTimer(86400000L, 1);

    // runtime
    private long switchPeriodMs = 86400000L;

    /**
     * Set by loadFromJson; before that, the setters change fields without calling host.invalidate.
     */
    private boolean restored;

    // persisted
    // current landscape id
    private String currentId;

    // was current seen?
    private boolean currentSeen;

    // prepared next landscape id
    private String nextId;

    /**
     * Number of switches performed, incremented by switchLandscape and persisted as "counter".
     */
    private long counter;

    /**
     * Local-time ms at which the current landscape is due to be replaced; it can be NaN per
     * TimeUtil, in which case updateSwitch switches at once.
     */
    private long switchLocalTime;

    /**
     * Downloads reported since the switch day last changed; setSwitchLocalTime resets it when the
     * day index moves.
     */
    private long todayDownloadCount;

    /**
     * Previously current ids, oldest first, with no duplicates.
     */
    private final ArrayList<String> history;

    /**
     * Runs when tickTimer elapses: it sets nextLoadTime and switches, but only if a next id is
     * ready.
     */
    private final EventListener<Event> tickListener;


    public final void saveToJson(JSONObject parent) {
        // The constructor's default id is not written; the "current" node is removed instead, so a
        // later load keeps the default.
        if (!Objects.equals(this.currentId, "http://landscape.example/l/2469")) {
            JSONObject node = JsonUtil.getJsonObject(parent, "current", true);
            if (node == null) {
                throw new IllegalStateException("node is null");
            }
            JsonUtil.putString(node, "id", this.currentId);
            JsonUtil.putBoolean(node, "seen", this.currentSeen);
        } else {
            JsonUtil.remove(parent, "current");
        }

        // The "next" node exists only while a prepared id is waiting.
        String nextId = this.nextId;
        if (nextId != null) {
            JSONObject nextNode = JsonUtil.getJsonObject(parent, "next", true);
            if (nextNode == null) {
                throw new IllegalStateException("node is null");
            }
            JsonUtil.putString(nextNode, "id", nextId);
        } else {
            JsonUtil.remove(parent, "next");
        }

        JsonUtil.putLong(parent, "counter", this.counter);
        JsonUtil.putString(parent, "switchLocalTime", TimeUtil.serialize(this.switchLocalTime));
        JsonUtil.putLong(parent, "todayLandscapeDownloadCount", this.todayDownloadCount);
        saveHistory(parent);
    }

    /**
     * Rebuilds the "history" array from scratch as objects of the form {"id": ...}, in list order,
     * which is the order loadHistory reads them back.
     */
    private final void saveHistory(JSONObject parent) {
        try {
            JsonUtil.remove(parent, "history");
            JSONArray array = new JSONArray();
            parent.put("history", array);
            for (String id : this.history) {
                JSONObject node = new JSONObject();
                node.put("id", id);
                array.put(node);
            }
        } catch (Throwable t) {
            // JSONObject.put declares JSONException; sneakyThrow rethrows it unchanged without a
            // checked declaration.
            throw sneakyThrow(t);
        }
    }

    public final long getCounter() {
        return this.counter;
    }

    public final String getCurrentId() {
        return this.currentId;
    }

    public final boolean getCurrentSeen() {
        return this.currentSeen;
    }

    /**
     * Returns the backing list itself, so changes made by callers alter the history.
     */
    public final ArrayList<String> getHistory() {
        return this.history;
    }

    public final String getNextId() {
        return this.nextId;
    }

    public RandomLandscapeController(LandscapeHost2 host) {
        this.host = host;
        this.changed = new EventDispatcher<>();
        this.switchPeriodMs = 86400000L;
        this.history = new ArrayList<>(7);
        this.currentId = "http://landscape.example/l/2469";
        this.tickListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                Log2.log("random-landscape onTickSwitch()");
                if (RandomLandscapeController.this.getNextId() == null) {
                    Log2.log("random-landscape nextId is null, skipped");
                    return;
                }
                // Upper bound of the random download delay. In production this is 7,200,000 ms (2
                // h). In development it is switchPeriodMs/12, for example 60,000/12 = 5,000 ms.
                double maxDelayMs = Config.development ? RandomLandscapeController.this.switchPeriodMs / 12 : 7200000L;
                long nextLoadDelayMs = (long) (maxDelayMs * Math.random());
                Log2.log("random-landscape.onTickSwitch(), nextLoadDelayMs=" + nextLoadDelayMs);
                // The switch that follows schedules the download with this delay via
                // computeLoadDelay, so downloads are spread across up to the bound after each
                // switch.
                RandomLandscapeController.this.nextLoadTime = TimeUtil.gmtTimeMs() + nextLoadDelayMs;
                RandomLandscapeController.this.switchLandscape();
            }
        };
    }

    /**
     * Development builds outside Huawei shorten the period to one minute. The tick listener is
     * attached here. If no next id is prepared yet, scheduling waits for onNextReady.
     */
    public final void start() {
        if (Config.development && PlatformInfo.appStore != AppStore.HUAWEI) {
            this.switchPeriodMs = 60000L;
        }
        this.tickTimer.onTick.add(this.tickListener);
        if (this.nextId == null) {
            return;
        }
        updateSwitch();
    }

    /**
     * Must run on the main thread. It starts a download if none is prepared, and marks the current
     * landscape as seen. On first sight it fixes the switch time when that time is unset or
     * already passed, so the landscape stays at least until the next period boundary. It then
     * re-evaluates the switch and returns the current id.
     */
    public final String seeCurrent() {
        ThreadController.main().checkThread();
        Log2.log("random-landscape.seeCurrent(), currentId=" + this.currentId + ", wasSeen=" + this.currentSeen + ", Config.development=" + Config.development);
        if (this.nextId == null) {
            long delay = computeLoadDelay();
            Log2.log("random-landscape.seeCurrent() before scheduleNextDownloadWorker() because nextId is null, nextLoadDelaySec=" + (((float) delay) / 1000.0f));
            scheduleNextDownloadWorker(delay);
        }
        if (!this.currentSeen) {
            setCurrentSeen(true);
            if (TimeUtil.isNaN(this.switchLocalTime) || isSwitchDue()) {
                setSwitchLocalTime(findNextSwitchLocalTime());
            }
        }
        this.host.apply();
        updateSwitch();
        return this.currentId;
    }

    /**
     * True once the local clock has passed switchLocalTime.
     */
    public final boolean isSwitchDue() {
        return this.switchLocalTime - TimeUtil.localTimeMs() < 0;
    }

    /**
     * Milliseconds until nextLoadTime. It returns 0 when the time is unset or already past. A
     * value over a day is reported and replaced by switchPeriodMs. For example, nextLoadTime 90
     * minutes ahead gives 5,400,000.
     */
    private final long computeLoadDelay() {
        if (TimeUtil.isNaN(this.nextLoadTime)) {
            return 0;
        }
        long delayMs = this.nextLoadTime - TimeUtil.gmtTimeMs();
        if (delayMs < 0) {
            return 0;
        }
        if (delayMs <= 86400000L) {
            return delayMs;
        }
        Diagnostics.Companion diagnostics = Diagnostics.Companion;
        diagnostics.setExtra("delayMs", delayMs);
        diagnostics.report(new IllegalStateException("delay exceeds a day, replaced with regular delay"));
        return this.switchPeriodMs;
    }

    /**
     * Rounds (now + period) down to a multiple of the period, which gives the next period boundary
     * in local time. For example, with 60,000 ms, 12:00:30 + 1 min = 12:01:30, which rounds down
     * to 12:01:00. With 24 h, any time on day D gives midnight starting D+1.
     */
    private final long findNextSwitchLocalTime() {
        long delay = TimeUtil.localTimeMs() + this.switchPeriodMs;
        long result = (delay / this.switchPeriodMs) * this.switchPeriodMs;
        Log2.log("findNextSwitchLocalTime(), result=" + TimeUtil.format(result) + ", myLandscapeSwitchDelayMs=" + this.switchPeriodMs);
        return result;
    }

    /**
     * Needs both a seen current and a prepared next. It switches immediately when the time is
     * unset or reached. Otherwise it arms tickTimer for the remaining time, capped at 24 h after a
     * diagnostic report.
     */
    private final void updateSwitch() {
        Log2.log("random-landscape updateSwitch(), switchLocalTime=" + TimeUtil.format(this.switchLocalTime) + ", currentSeen=" + this.currentSeen + ", nextId=" + this.nextId);
        if (!this.currentSeen) {
            return;
        }
        if (this.nextId == null) {
            return;
        }

        if (TimeUtil.isNaN(this.switchLocalTime)) {
            Log2.log("random-landscape.updateLandscape() before switchLandscape(), because switchLocalTime is NaN");
            switchLandscape();
            return;
        } else {
            long delta = this.switchLocalTime - TimeUtil.localTimeMs();

            if (delta <= 0) {
                Log2.log("random-landscape.updateLandscape() before switchLandscape(), because delta is negative, delta=" + delta);
                switchLandscape();
                return;
            } else {

                if (delta > 86400000L) {
                    Diagnostics.Companion.report(new IllegalStateException("delta is longer than 24 hours, rescheduled"));
                    delta = 86400000L;
                }
                scheduleSwitch(delta);
            }

        }
    }

    /**
     * Called when a downloaded landscape is ready. It stores the id and counts the download,
     * reporting in production when more than 2 happen on the same switch day. It then applies the
     * change and tries to switch.
     */
    public final void onNextReady(String landscapeId) {
        Log2.log("random-landscape onNextReady(), landscapeId=" + landscapeId);
        setNextId(landscapeId);
        setTodayDownloadCount(this.todayDownloadCount + 1);
        if (!Config.development) {
            long count = this.todayDownloadCount;
            if (count > 2L) {
                Diagnostics.Companion diagnostics = Diagnostics.Companion;
                diagnostics.setExtra("todayLandscapeDownloadCount", count);
                diagnostics.report(new IllegalStateException("Too many landscape downloads today"));
            }
        }

        this.host.apply();
        updateSwitch();

    }

    /**
     * Precondition: the current landscape has been seen. Reset followed by start re-arms the timer
     * with the new delay.
     */
    private final void scheduleSwitch(long delay) {
        if (!this.currentSeen) {
            throw new IllegalStateException("current is not seen yet");
        } else {
            Log2.log("random-landscape scheduleSwitch(), delay.sec=" + (((float) delay) / 1000.0f));
            Log2.log("random-landscape");
            this.tickTimer.setDelay(delay);
            this.tickTimer.reset();
            this.tickTimer.start();
        }
    }

    /**
     * Main-thread only, and requires a seen current and a prepared next. The old id moves to the
     * end of history. The new current starts unseen, so no further switch happens until
     * seeCurrent. A fresh switch time is computed from now, and the next download is scheduled.
     */
    public final void switchLandscape() {
        ThreadController.main().checkThread();
        Log2.log("random-landscape switchLandscape() selecting " + this.nextId + ", old=" + this.currentId);
        Log2.log("random-landscape");
        if (!this.currentSeen) {
            throw new IllegalStateException("current is not seen yet");
        }
        // Removing before adding moves an existing id to the end instead of duplicating it.
        this.history.remove(this.currentId);
        this.history.add(this.currentId);
        // For example, 7 entries plus the old id make 8, so index 0, the oldest, is dropped.
        if (this.history.size() > this.historyLimit) {
            this.history.remove(0);
        }
        String nextId = this.nextId;
        if (nextId == null) {
            throw new IllegalStateException("nextId is null unexpectedly");
        }
        setCurrentId(nextId);
        setCounter(this.counter + 1);
        setCurrentSeen(false);
        setNextId(null);
        // Any pending tick is stopped so that it cannot switch a second time.
        if (this.tickTimer.isRunning()) {
            this.tickTimer.stop();
        }
        setSwitchLocalTime(findNextSwitchLocalTime());
        this.host.apply();
        this.changed.dispatch(null);
        scheduleNextDownloadWorker(computeLoadDelay());
    }

    /**
     * Main-thread only. REPLACE under the unique name "random_landscape_download" means a newly
     * scheduled download supersedes any pending one. Development builds retry with a linear
     * 10-second backoff.
     */
    public final void scheduleNextDownloadWorker(long initialDelayMs) {
        ThreadController.main().checkThread();
        Log2.log("random-landscape scheduleNextDownloadWorker(), initialDelay.sec=" + (((float) initialDelayMs) / 1000.0f));
        Log2.log("random-landscape");
        WorkRequest.Builder builder = DownloadRandomLandscapeWorker.Companion.createRequestBuilder();
        if (Config.development) {
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS);
        }
        builder.setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS);
        WorkManager workManager = WorkManager.getInstance(ContextHolder.getContext());
        workManager.beginUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) builder.build()).enqueue();
    }

    /**
     * A missing "current" node keeps the existing currentId. nextId is cleared first, so an absent
     * "next" means none is prepared. Setting restored before the remaining setters means those
     * calls invalidate the host.
     */
    public final void loadFromJson(JSONObject json) throws JSONException {
        JSONObject node = JsonUtil.findJsonObject(json, "current");
        if (node != null) {
            String id = JsonUtil.getString(node, "id");
            if (id == null) {
                throw new IllegalStateException("current id is null");
            }
            setCurrentId(id);
            setCurrentSeen(JsonUtil.getBoolean(node, "seen"));
        }
        // Clears any next id held in memory so that only the saved one survives.
        setNextId(null);
        JSONObject next = JsonUtil.findJsonObject(json, "next");
        if (next != null) {
            setNextId(JsonUtil.getString(next, "id"));
        }
        this.restored = true;
        setCounter(JsonUtil.getLong(json, "counter", 0L));
        setSwitchLocalTime(TimeUtil.deserialize(JsonUtil.getString(json, "switchLocalTime")));
        // Runs after setSwitchLocalTime, whose day change may reset the count to 0, so the saved
        // count wins.
        setTodayDownloadCount(JsonUtil.getLong(json, "todayLandscapeDownloadCount", 0L));
        loadHistory(json);
    }

    /**
     * Clears the history, then appends each entry's "id" in array order, skipping entries without
     * one, and logs the result.
     */
    public final void loadHistory(JSONObject parent) throws JSONException {
        this.history.clear();
        JSONArray array = JsonUtil.getJsonArray(parent, "history");
        if (array == null) {
            return;
        }
        int count = array.length();
        if (count > 0) {
            int i = 0;
            while (true) {
                int next = i + 1;
                JSONObject node = array.getJSONObject(i);
                if (node != null) {
                    String id = JsonUtil.getString(node, "id");
                    if (id != null) {
                        this.history.add(id);
                    }
                }
                if (next >= count) {
                    break;
                }
                i = next;
            }
        }
        Iterator<String> it = this.history.iterator();
        while (it.hasNext()) {
            Log2.log(it.next());
        }
    }

    /**
     * Like the other setters below, this does nothing when the value is unchanged and invalidates
     * the host only after a load.
     */
    private final void setCurrentSeen(boolean newValue) {
        if (this.currentSeen == newValue) {
            return;
        }
        this.currentSeen = newValue;
        if (this.restored) {
            this.host.invalidate();
        }
    }

    private final void setTodayDownloadCount(long newValue) {
        if (this.todayDownloadCount == newValue) {
            return;
        }
        this.todayDownloadCount = newValue;
        if (this.restored) {
            this.host.invalidate();
        }
    }

    /**
     * Moving the switch time to a different day index resets todayDownloadCount to 0 before the
     * new time is stored.
     */
    private final void setSwitchLocalTime(long time) {
        long oldTime = this.switchLocalTime;
        if (oldTime == time) {
            return;
        }
        if (TimeUtil.toDayIndex(oldTime) != TimeUtil.toDayIndex(time)) {
            setTodayDownloadCount(0L);
        }
        this.switchLocalTime = time;
        if (this.restored) {
            this.host.invalidate();
        }
    }

    public final void setCounter(long newValue) {
        if (this.counter == newValue) {
            return;
        }
        this.counter = newValue;
        if (this.restored) {
            this.host.invalidate();
        }
    }

    public final void setCurrentId(String newValue) {
        if (Objects.equals(this.currentId, newValue)) {
            return;
        }
        this.currentId = newValue;
        if (this.restored) {
            this.host.invalidate();
        }
    }

    public final void setNextId(String newValue) {
        if (Objects.equals(this.nextId, newValue)) {
            return;
        }
        this.nextId = newValue;
        if (this.restored) {
            this.host.invalidate();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates; the
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
