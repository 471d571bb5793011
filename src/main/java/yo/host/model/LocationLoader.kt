/*
 * Prunes location ids that have no info after the model loads, then saves the model on the main
 * thread whenever the locations change. start must be called before update does anything.
 */
package yo.host.model

import rs.lib.mp.Log2
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.LocationInfos

/**
 * Keeps the host's location set loaded and saved: at load it drops list entries whose info is
 * missing; once started, every change of the locations is written to the model's storage.
 */
class LocationLoader(private val host: HostModel) {
    private var isStarted = false
    private var isSavePending = false

    /** Runs on a worker thread, after the location model was read. */
    fun load() {
        ThreadController.assertWorkerThread()
        val model = host.landscapeModel
        for (id in model.getLocationIds()) {
            if (LocationInfos.get(id) == null) {
                Log2.warn("LocationLoader.load(), info missing, dropped id=$id")
                model.removeLocationId(LocationIds.normalizeId(id))
            }
        }
    }

    fun start() {
        isStarted = true
    }

    /** Saves the locations on the next main-thread turn; several updates save once. */
    fun update() {
        // Updates are ignored before start and while a save is queued, so three updates within one
        // main-thread turn give one save.
        if (!isStarted || isSavePending) return
        isSavePending = true
        ThreadController.main().post {
            // The flag is cleared before saving, so an update made during the save queues another
            // one.
            isSavePending = false
            host.landscapeModel.save()
        }
    }
}
