/*
 * Once the disk task reports its files ready, loads each named sound file from the target
 * directory into a shared SoundPool and maps each name to its sample id. Completion is tracked by
 * a ManualTask passed to add: each successful load callback increments loadCounter, and when it
 * equals the number of names the pool listener is cleared and the manual task is marked done. A
 * failed load finishes the manual task with an error.
 */
package app.sound2;

import android.media.SoundPool;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import app.sound.SoundManager;
import app.task.DiskLoadTask;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.ManualTask;
import rs.lib.mp.thread.ThreadController;

public class SoundLoadTask extends DiskLoadTask {

    private final SoundManager soundManager;
    private final SoundPool pool;
    private final String[] names;

    /**
     * LinkedHashMap keeps the names in their load order.
     */
    private final Map<String, Integer> map = new LinkedHashMap<>();

    /**
     * Counts successful load callbacks only; failures don't increment it.
     */
    private int loadCounter;
    private final ManualTask manualDiskLoadTask = new ManualTask();

    public SoundLoadTask(SoundManager soundManager, SoundPool pool,
                         String[] names,
                         String fileName, int version,
                         String serverDirUrl, String localDirPath) {
        super(fileName, version, serverDirUrl, localDirPath);

        this.soundManager = soundManager;
        this.pool = pool;
        this.names = names;
    }

    @Override
    protected void doFilesReady() {
        loadFromDisk();
    }

    public final ManualTask getManualDiskLoadTask() {
        return manualDiskLoadTask;
    }

    public final Map<String, Integer> getMap() {
        return map;
    }

    public final String[] getNames() {
        return names;
    }

    public final SoundPool getPool() {
        return pool;
    }

    public final int getLoadCounter() {
        return loadCounter;
    }

    public final void setLoadCounter(int loadCounter) {
        this.loadCounter = loadCounter;
    }

    public final SoundManager getSoundManager() {
        return soundManager;
    }

    private final SoundPool.OnLoadCompleteListener onSoundLoadComplete = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool mpool, int sampleId, int status) {
            if (status != 0) {
                getManualDiskLoadTask().errorFinish(new RsError("error", Localization.get("Error")));
                return;
            }
            setLoadCounter(getLoadCounter() + 1);
            // Example: with three names, the third successful callback makes the counter 3 and
            // completes the task, while a failure leaves it short so done is never reached.
            if (getLoadCounter() == getNames().length) {
                getPool().setOnLoadCompleteListener(null);
                getManualDiskLoadTask().done();
            }
        }
    };

    private final void loadFromDisk() {
        // Loading runs on the main thread, which checkThread checks.
        ThreadController.main().checkThread();

        add(manualDiskLoadTask);

        // The manual task is started only if it isn't already running, so a repeated call doesn't
        // restart it.
        if (!manualDiskLoadTask.isRunning()) {
            manualDiskLoadTask.start();
        }

        // The listener is set before any load call so no completion is missed.
        pool.setOnLoadCompleteListener(onSoundLoadComplete);

        for (String name : names) {
            File file = new File(getTargetDir(), name);
            try {
                // SoundPool.load declares no IOException; this keeps the catch below compilable
                if (false) {
                    throw (IOException) null;
                }
                // The id is mapped as soon as load returns, before its completion callback
                // arrives.
                int soundID = getPool().load(file.getPath(), 1);
                getMap().put(name, soundID);
            } catch (IOException e) {
                getManualDiskLoadTask().errorFinish(new RsError("error", Localization.get("Error")));
                Diagnostics.DiagnosticsScope scope = Diagnostics.scope;
                scope.setExtra("name", name);
                scope.report(e);
            }
        }
        // no names: no load callback comes
        if (names.length == 0) {
            pool.setOnLoadCompleteListener(null);
            manualDiskLoadTask.done();
        }

    }

}
