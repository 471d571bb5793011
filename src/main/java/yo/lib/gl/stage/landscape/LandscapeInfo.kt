/*
 * Keeps the state of one landscape: its id, local path, timestamps, trial and like status,
 * manifest, per-view infos and per-orientation photo transforms. Setters of tracked fields skip
 * equal values and otherwise call invalidateAll, which marks a shared pending delta through
 * requestDelta and invalidates validateAction on the main thread. When that action runs, or
 * apply() flushes it, the validate runnable takes the delta under the object lock, clears it and
 * dispatches one DeltaEvent on onChange. Assigning a manifest links each view manifest to a
 * LandscapeViewInfo, creating missing ones, while copy and setContent duplicate all state into
 * another instance.
 */
package yo.lib.gl.stage.landscape

import android.net.Uri

import java.io.File

import rs.lib.mp.event.Signal

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import yo.lib.model.repository.LandscapeRepository
import yo.lib.gl.stage.landscape.ViewTransform as PhotoTransform

import rs.lib.mp.Config
import rs.lib.mp.event.Event
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.json.JsonUtils as JsonUtil
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.action.ValidateAction
import rs.lib.mp.time.Clock

import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo

class LandscapeInfo(val id: String) {
    private lateinit var _manifest: LandscapeManifest
    /**
     * Runs the validate runnable on the main thread controller, so change events are dispatched
     * there no matter which thread requested the delta.
     */
    private val validateAction: ValidateAction
    var serverInfo: ServerLandscapeInfo? = null
    /**
     * Captured in init as the current controller, or main when there is none; assertThread checks
     * calls against it.
     */
    private var threadController: ThreadController

    @JvmField
    var onChange = Signal<Event>()

    val views = ArrayList<LandscapeViewInfo>()

    /**
     * This setter and the ones below ignore assignments of the current value, so only real changes
     * mark the delta.
     */
    var filesExpirationGmt: Long = 0
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    private var isSealed = false

    @get:Synchronized
    @set:Synchronized
    var localPath: String? = null
        set(it) {
            if (Config.debug) {
                if (it != null && it.startsWith("file://")) {
                    throw IllegalArgumentException("path must NOT contain schema")
                }

                if (id.startsWith("content://")) {
                    throw IllegalArgumentException("Document landscapes do NOT have local path")
                }
            }
            field = it
        }

    var timestamp: Long = 0
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var trialTimestamp: Long = 0
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var trialDaysCounter: Int = 0
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isNew = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isNotified = true
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isRedownloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isReloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var likeStatus: LikeStatus = LikeStatus.DEFAULT
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    /**
     * Throws IndexOutOfBoundsException while views is empty, which is the case until a manifest
     * has been assigned.
     */
    @get:Synchronized
    val defaultView: LandscapeViewInfo
        get() = views[0]

    /**
     * Set by the manifest setter; toString reads it to avoid touching the lateinit manifest before
     * it is assigned.
     */
    @JvmField
    var hasManifest: Boolean = false

    var serverVersionCheckTimestamp: Long = 0

    private fun assertSeal() {
        if (isSealed) {
            throw IllegalStateException("sealed")
        }
    }

    private var portraitInfo = OrientationInfo()

    private var landscapeInfo = OrientationInfo()

    @get:Synchronized
    @set:Synchronized
    var landscapeBuilder: (() -> Landscape)? = null

    /**
     * Pending changes not yet dispatched; null means nothing to report, and requestDelta creates
     * it on demand.
     */
    private var delta: LandscapeInfoDelta? = null

    // Takes the pending delta and dispatches it as a single change event
    private val validate: Runnable = object: Runnable {
        override fun run() {
            // The delta is cleared before dispatch, so a change made by a listener starts a fresh
            // delta and its own later event rather than being lost. Listeners run while this
            // object's lock is held.
            synchronized(this@LandscapeInfo) {
                val delta = this@LandscapeInfo.delta
                if (delta == null) return
                this@LandscapeInfo.delta = null

                val e = DeltaEvent(Event.changeType(), delta)
                onChange.dispatch(e)
            }
        }
    }

    init {
        threadController = ThreadController.current() ?: ThreadController.main()
        if (id.startsWith("file://")) {
            localPath = id.replace("file://", "")
        }
        if (id.startsWith("assets://")) {
            localPath = id.replace("assets://", "")
        }
        validateAction = ValidateAction(validate, "Landscape.validate()", ThreadController.main())
    }

    /**
     * Skipped for sealed instances and on threads without a ThreadController; otherwise
     * checkThread is called against the controller captured at construction.
     */
    private fun assertThread() {
        if (isSealed) return
        if (ThreadController.current() == null) return
        threadController.checkThread()
    }

    /**
     * Flushes validateAction so a pending delta is dispatched now instead of when the action would
     * otherwise run.
     */
    @Synchronized
    fun apply() {
        validateAction.flush()
    }

    /**
     * The copy gets its own thread controller and validate action, and its localPath is first
     * derived from the id before setContent overwrites it.
     */
    fun copy(): LandscapeInfo {
        assertThread()
        val result = LandscapeInfo(id)
        result.setContent(this)
        return result
    }

    fun disLike() {
        if (likeStatus == LikeStatus.DISLIKED) return
        likeStatus = LikeStatus.DISLIKED
        invalidateAll()
    }

    /**
     * Linear scan comparing ids with ==, so passing null finds the view whose id is null, which
     * the manifest setter treats as the default view.
     */
    fun findViewById(viewId: String?): LandscapeViewInfo? {
        for(i in 0 until views.size) {
            val view = views[i]
            if (view.id == viewId) return view
        }
        return null
    }

    val uri: Uri
        get() = Uri.parse(id)

    /**
     * Reading before any assignment throws UninitializedPropertyAccessException because _manifest
     * is lateinit.
     */
    var manifest: LandscapeManifest
        get() = _manifest
        set(value) {
            _manifest = value
            // The manifest is sealed on assignment, so one instance can be shared between copies.
            if (!value.isSealed) {
                value.seal()
            }
            hasManifest = true
            // Existing views are matched by id and kept; a view manifest with an unknown id gets a
            // new LandscapeViewInfo appended to views.
            for (viewManifest in value.views) {
                val viewId = viewManifest.id
                var view = findViewById(viewId)
                if (view == null) {
                    view = LandscapeViewInfo(this@LandscapeInfo).apply {
                        this.id = viewId
                    }
                    views.add(view)
                }
                view.manifest = viewManifest
            }
            // Requires a view with a null id after the loop, or checkNotNull throws
            // IllegalStateException; that view receives the manifest's defaultView.
            checkNotNull(findViewById(null)).manifest = value.defaultView
            // Marks only the manifest part of the delta, not all, and schedules validation.
            requestDelta().manifest = true
        }

    val isContentUri: Boolean
        get() = isContentUrl(id)

    fun isLiked(): Boolean {
        return likeStatus == LikeStatus.LIKED
    }

    fun isNative(): Boolean {
        return Companion.isNative(id)
    }

    fun isPremium(): Boolean {
        return id in PREMIUM_IDS
    }

    fun like() {
        if (likeStatus == LikeStatus.LIKED) return
        likeStatus = LikeStatus.LIKED
        invalidateAll()
    }

    /**
     * Marks the whole state as changed; requestDelta also schedules the validate action.
     */
    fun invalidateAll() {
        val delta = requestDelta()
        delta.all = true
    }

    /**
     * Every call invalidates validateAction, even when a delta already exists, so callers who set
     * flags on the returned delta are sure a dispatch will follow.
     */
    @Synchronized
    fun requestDelta(): LandscapeInfoDelta {
        var delta = this.delta
        if (delta == null) {
            delta = LandscapeInfoDelta(this)
            this.delta = delta
        }
        validateAction.invalidate()
        return delta
    }

    /**
     * After sealing, assertThread no longer checks the calling thread.
     */
    fun seal() {
        isSealed = true
    }

    /**
     * The manifest is assigned first so that views exist before each one is copied by index; the
     * source's views are expected to line up with those created from its manifest.
     */
    fun setContent(ob: LandscapeInfo) {
        assertThread()
        manifest = ob.manifest
        serverInfo = ob.serverInfo
        var i = 0
        for (viewInfo in ob.views) {
            views[i].setContent(viewInfo)
            i++
        }
        landscapeBuilder = ob.landscapeBuilder
        hasManifest = ob.hasManifest
        isNew = ob.isNew
        isNotified = ob.isNotified
        isRedownloadPending = ob.isRedownloadPending
        isReloadPending = ob.isReloadPending
        filesExpirationGmt = ob.filesExpirationGmt
        timestamp = ob.timestamp
        trialTimestamp = ob.trialTimestamp
        trialDaysCounter = ob.trialDaysCounter
        likeStatus = ob.likeStatus
        serverVersionCheckTimestamp = ob.serverVersionCheckTimestamp
        // A null source path is not copied, so the target keeps the path it derived from its own
        // id.
        ob.localPath?.let { localPath = it }
        // Copied into the existing OrientationInfo objects rather than sharing the source's
        // instances.
        portraitInfo.setContent(ob.portraitInfo)
        landscapeInfo.setContent(ob.landscapeInfo)
    }

    // orientation: 1 - portrait, 2 - landscape
    @Synchronized
    fun getOrientationInfo(orientation: Int): OrientationInfo {
        when(orientation) {
            1 -> return portraitInfo
            2 -> return landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    @Synchronized
    fun setOrientationInfo(orientation: Int, info: OrientationInfo) {
        when(orientation) {
            1 -> portraitInfo = info
            2 -> landscapeInfo = info
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    @Synchronized
    override fun toString(): String {
        var result = """
id=$id
localPath=$localPath
isNew=$isNew
isNotified=$isNotified
isRedownloadPending=$isRedownloadPending
isReloadPending=$isReloadPending
isPremium=${isPremium()}
isLiked=${isLiked()}
isContentUri=$isContentUri
filesExpirationGmt=${Clock.formatTimestamp(filesExpirationGmt)}
timestamp=${Clock.formatTimestamp(timestamp)}
serverVersionCheckTimestamp=${Clock.formatTimestamp(serverVersionCheckTimestamp)}
trialTimestamp=${Clock.formatTimestamp(trialTimestamp)}
trialDaysCounter=$trialDaysCounter
likeStatus=$likeStatus
landscapeBuilder=$landscapeBuilder
        """.trimIndent()
        // Guarded by hasManifest because reading the lateinit manifest earlier would throw.
        if (hasManifest) {
            result += "\nmanifest...\n${manifest}"
        }
        val serverInfo = this.serverInfo
        if (serverInfo != null) {
            result += "\nserverInfo...\n${serverInfo}"
        }
        if (portraitInfo.transform != null) {
            result += "\nportraitInfo...\n${portraitInfo.toJsonString()}"
        }
        if (landscapeInfo.transform != null) {
            result += "\nlandscapeInfo...\n${landscapeInfo.toJsonString()}"
        }
        var i = 0
        for (view in views) {
            result += "\nview$i\n$view"
            i++
        }
        return result
    }

    class OrientationInfo() {
        @JvmField
        var transform: PhotoTransform? = null

        /**
         * Three cases: no local transform makes a new PhotoTransform copied from the other; both
         * present copies values into the existing one; no other transform clears this one.
         */
        fun setContent(ob: OrientationInfo) {
            val transform = transform
            val otherTransform = ob.transform
            if (transform == null) {
                if (otherTransform!= null) {
                    this.transform = PhotoTransform(otherTransform)
                } else {
                    this.transform = null
                }
            } else {
                if (otherTransform != null) {
                    transform.setContent(otherTransform)
                } else {
                    this.transform = null
                }
            }
        }

        /**
         * Produces a JSON object with "scale" and a nested "pan" holding "x" and "y", or null when
         * no transform is set.
         */
        fun toJsonString(): String? {
            val transform = transform
            var js: JsonObject? = null
            val map = mutableMapOf<String, JsonElement>()
            if (transform == null) return null
            JsonUtil.putFloat(map, "scale", transform.scale)
            val p = transform.getPan()
            val map2 = mutableMapOf<String, JsonElement>()
            JsonUtil.putDouble(map2, "x", p.x.toDouble())
            JsonUtil.putDouble(map2, "y", p.y.toDouble())
            js = JsonObject(map2)
            JsonUtil.putObject(map, "pan", js)
            js = JsonObject(map)
            return JsonUtil.stringify(js)
        }

        companion object {
            /**
             * Null, empty or unparsable input gives null. Valid JSON that is not an object gives
             * an OrientationInfo with a null transform. For {"scale":2} the transform has scale 2
             * and its pan stays as the PhotoTransform constructor left it; missing pan fields
             * default to 0.
             */
            fun fromJsonStringOrNull(s: String?): OrientationInfo? {
                var result: OrientationInfo? = null
                if (s == null || s == "") return result
                val js = JsonUtil.parseOrNull(s) ?: return result
                result = OrientationInfo()
                val transform = PhotoTransform()
                if (js !is JsonObject) return result

                result.transform = transform

                transform.scale = JsonUtil.getFloat(js, "scale", 1f)
                var pan = JsonUtil.findObject(js, "pan")
                if (pan != null) {
                    transform.getPan().x = JsonUtil.getFloat(pan, "x", 0f)
                    transform.getPan().y = JsonUtil.getFloat(pan, "y", 0f)
                }
                return result
            }
        }
    }

    enum class LikeStatus(val status: Int) {
        DEFAULT(0),
        LIKED(1),
        DISLIKED(-1);

        companion object {
            /**
             * fromInt(1) gives LIKED and fromInt(-1) gives DISLIKED; any value not in the enum
             * makes checkNotNull throw IllegalStateException.
             */
            fun fromInt(i: Int): LikeStatus {
                return checkNotNull(values().firstOrNull { it.status == i })
            }
        }
    }

    companion object {
        /** The landscapes of the full version. */
        @JvmField
        val PREMIUM_IDS = arrayOf("com.yowindow.station", "com.yowindow.ocean")
        const val MIME_TYPE = "application/yowindow"
        const val FILE_EXTENSION = "yla"
        const val FILE_NAME_SUFFIX = ".yla"
        const val THUMBNAIL_FILE_SUFFIX = ".thumb_new2"
        const val TYPE_PICTURE = "picture"
        const val TYPE_PLUGIN = "plugin"
        const val MANIFEST_FILE_EXTENTION = "ywlj"
        const val MANIFEST_FILE_NAME = "landscape.$MANIFEST_FILE_EXTENTION"
        const val WATER_MASK_FILE_NAME = "water_mask.png"
        const val MASK_FILE_NAME = "mask.png"
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val DEPTH_MAP_FILE_NAME = "depth_map.jpg"
        const val PARALLAX_MAP_FILE_NAME = "parallax_map.jpg"

        @JvmStatic
        fun normalizeId(s: String?): String? {
            if (s == null) return null
            var result: String = s
            val fileScheme = "file://"
            if (result.indexOf(fileScheme) == 0) {
                result = result.substring(fileScheme.length)
            }
            val assetsScheme = "assets://"
            if (result.indexOf(assetsScheme) == 0) {
                result = result.substring(assetsScheme.length)
            }
            return result
        }

        @JvmStatic
        fun isLocal(landscapeId: String): Boolean {
            return landscapeId.startsWith("file://") || landscapeId.startsWith("assets://")
        }

        @JvmStatic
        fun isRemote(landscapeId: String): Boolean {
            return landscapeId.startsWith("http:") || landscapeId.startsWith("https:")
        }

        @JvmStatic
        fun isContentUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith("content://")
        }

        @JvmStatic
        fun isAssetsUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith("assets://")
        }

        /**
         * Delegates to LandscapeRepository, unlike the scheme checks above, which only test
         * prefixes.
         */
        fun isNative(landscapeId: String): Boolean {
            return LandscapeRepository.isNative(landscapeId)
        }

        @JvmStatic
        fun buildLocalLandscapeId(landscapeFile: File): String {
            return "file://${landscapeFile.absolutePath}"
        }
    }
}
