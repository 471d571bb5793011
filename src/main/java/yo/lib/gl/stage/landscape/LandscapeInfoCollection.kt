/*
 * Keeps a process-wide map of landscape infos keyed by id and reports changes to them in batches.
 * put and remove attach or detach onInfoChange on each info; once initComplete has run, new infos
 * and info change deltas are merged into one pending collection delta. requestDelta creates that
 * delta and invalidates validateAction, so validate later runs on the main thread, calls apply on
 * every info, then dispatches onChange with the batch and clears it. Before initComplete, puts
 * record no delta and need not come from the main thread.
 */
package yo.lib.gl.stage.landscape

import android.text.TextUtils

import java.util.HashMap

import rs.lib.mp.Log2

import rs.lib.mp.Config
import rs.lib.mp.action.ValidateAction
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController

object LandscapeInfoCollection {
    private val infoMap = HashMap<String, LandscapeInfo>()
    /**
     * Pending batch of changes since the last validate; null means nothing is waiting to be
     * dispatched.
     */
    private var delta: LandscapeInfoCollectionDelta? = null
    /**
     * While this is set, put and remove throw instead of changing the map.
     */
    private var debugInfoMapIterating = false
    var onChange = EventDispatcher<Event>()
    private val validateAction = ValidateAction(object: Runnable {
        override fun run() {
            validate()
        }
    }, "LandscapeInfoCollection.validate()", ThreadController.main())
    /**
     * Per-info change listener; the delta is recorded on the main thread through a posted call,
     * and changes that arrive before initComplete are dropped.
     */
    private val onInfoChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            var delta = (value as DeltaEvent).delta as LandscapeInfoDelta
            var info = delta.info
            var landscapeId = checkNotNull(info.id)
            if (isInitialized) {
                ThreadController.main().post {
                    requestDelta().put(landscapeId, delta)
                }
            }
        }
    }

    @JvmStatic
    fun apply() {
        ThreadController.main().assertThread()
        validateAction.apply()
    }

    @Synchronized
    private fun applyInvalidInfos() {
        ThreadController.main().assertThread()
        // Calls apply on every stored info, not only on ones known to have changed.
        for (key in infoMap.keys) {
            val landscapeId = key
            val info = checkNotNull(infoMap[landscapeId])
            info.apply()
        }
        if (debugInfoMapIterating) {
            debugInfoMapIterating = false
        }
    }

    @JvmStatic
    fun contains(info: LandscapeInfo): Boolean {
        return infoMap.get(info.id) != null
    }

    @JvmStatic
    @Synchronized
    operator fun get(landscapeId: String): LandscapeInfo? {
        return infoMap[landscapeId]
    }

    @JvmStatic
    @Synchronized
    fun put(info: LandscapeInfo?) {
        // Before initComplete, put may be called from any thread.
        if (isInitialized) {
            ThreadController.main().assertThread()
        }
        if (info == null) {
            Log2.error("LandscapeInfoCollection.put(), info missing")
            return
        }
        var landscapeId = checkNotNull(info.id)
        if (TextUtils.isEmpty(landscapeId)) {
            throw RuntimeException("landscapeId can't be null")
        }
        check(landscapeId != "#temp")

        // Duplicate ids throw only in debug builds; otherwise the new info replaces the mapped
        // one.
        if (Config.debug && infoMap.containsKey(landscapeId)) {
            throw RuntimeException("Info collection already has item for $landscapeId")
        }

        if (debugInfoMapIterating) {
            throw IllegalStateException("Info map iterating")
        }

        infoMap[landscapeId] = info
        info.onChange.addListener(onInfoChange)
        // A newly added info is reported as a full LandscapeInfoDelta of itself in the pending
        // batch.
        if (isInitialized) {
            val d = requestDelta()
            d.put(landscapeId, LandscapeInfoDelta(info))
        }
    }

    @JvmStatic
    fun remove(landscapeId: String) {
        ThreadController.main().assertThread()

        if (debugInfoMapIterating) {
            throw IllegalStateException("Info map iterating")
        }

        // Removing an id that is not stored throws through checkNotNull; a removal adds nothing to
        // the delta.
        var info = checkNotNull(infoMap.remove(landscapeId))
        info.onChange.removeListener(onInfoChange)
    }

    var isInitialized = false

    private fun validate() {
        ThreadController.main().assertThread()
        // Skips the work when nothing called requestDelta since the last run, for example when
        // apply() is called with no pending changes.
        if (!validateAction.isInvalid()) return

        applyInvalidInfos()

        val d = this.delta ?: return

        // Cleared before dispatch, so a listener that triggers requestDelta starts a new batch and
        // schedules another validation.
        delta = null

        var e = DeltaEvent(Event.changeType(), d)
        this.onChange.dispatch(e)
    }

    fun has(landscapeId: String?): Boolean {
        if (landscapeId == null) {
            throw RuntimeException("landscapeId can't be null")
        }
        return infoMap.containsKey(landscapeId)
    }

    /**
     * Must be called exactly once; a second call throws, and any delta gathered so far is
     * discarded.
     */
    fun initComplete() {
        if (isInitialized) {
            throw java.lang.IllegalStateException("already initialized")
        }
        isInitialized = true
        delta = null
    }

    @Synchronized
    fun requestDelta(): LandscapeInfoCollectionDelta {
        var result = delta
        if (result == null) {
            result = LandscapeInfoCollectionDelta()
            validateAction.invalidate()
            delta = result
        }
        return result
    }
}
