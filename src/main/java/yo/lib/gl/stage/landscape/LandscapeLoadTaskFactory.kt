/*
 * Turns a landscape id into a load task in three steps. It finds or creates the info in the
 * collection, giving built-in ids their manifest. If the landscape is premium and locked, it
 * returns a task that fails. Otherwise it attaches a builder chosen from the id and returns a
 * class load task. registerNativeInfos fills the collection ahead of time with the same asset
 * manifests. Every id that matches no built-in landscape falls back to a photo landscape.
 */
package yo.lib.gl.stage.landscape

import android.net.Uri
import app.ocean.water.OceanLandscape
import app.landscape.summer.SummerLandscape
import house.TownLandscape
import app.weather.thunder.LandscapeContext
import rs.lib.mp.ContextHolder
import rs.lib.mp.RsError
import yo.host.HostApp
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.model.repository.NativeLandscapeIds

/**
 * Makes the task that loads the landscape of an id: the info in the collection gets the builder
 * of the landscape class for that id (the sky-only landscape for its id, the app's own landscapes
 * for their ids (the town's too), a photo landscape for file, assets, content and server ids), and a class load
 * task builds and preloads it. A premium landscape loads only while the app is unlocked or its
 * trial runs; otherwise the task fails as locked.
 */
object LandscapeLoadTaskFactory {
    /** The summer landscape, built in like the sky one (built-in ids share one namespace). */
    @JvmField
    val SUMMER_ID = SkyLandscape.ID.substringBeforeLast('.') + ".summer"

    private const val SUMMER_DIR = "landscape/summer"

    /** The town's assets: its manifest (land size and horizon) beside its symbol library. */
    private const val TOWN_DIR = "town"

    /** Asset folder of the app's ocean landscape: its manifest and its sprite library. */
    const val OCEAN_ASSETS_DIR = "landscape/ocean"

    /** Puts the infos (id, manifest) of the bundled landscapes in the collection, for the organizer to list. */
    @JvmStatic
    fun registerNativeInfos() {
        // Only fills in what is missing. A known info keeps its fields and gets a manifest only if
        // it has none, so repeating the call changes nothing once every manifest is set.
        for (id in NativeLandscapeIds.IDS) {
            val info = LandscapeInfoCollection.get(id)
            if (info == null) {
                LandscapeInfoCollection.put(withManifest(LandscapeInfo(id)))
            } else if (!info.hasManifest) {
                withManifest(info)
            }
        }
    }

    /** Gives a bundled landscape's info its manifest; a photo landscape's info stays bare. */
    private fun withManifest(info: LandscapeInfo): LandscapeInfo =
        info.also {
            val landscapeId = info.id
            // The checks are independent ifs. The sky gets a manifest but no localPath. An id that
            // matches none of them, such as a photo landscape, returns the info untouched.
            if (landscapeId == SkyLandscape.ID) {
                it.manifest = LandscapeManifest().apply { name = "Sky" }
            }
            if (isOcean(landscapeId)) {
                it.localPath = OCEAN_ASSETS_DIR
                // An exception from opening a missing asset propagates out of registerNativeInfos
                // or build(). use closes the stream whether or not reading succeeds.
                it.manifest = ContextHolder.getAssetManager().open("$OCEAN_ASSETS_DIR/${LandscapeInfo.MANIFEST_FILE_NAME}")
                    .use { stream -> LandscapeManifest.loadJson(stream) }
            }
            if (landscapeId == SUMMER_ID) {
                // A landscape drawn in code: its manifest and art are in the assets.
                it.localPath = SUMMER_DIR
                it.manifest = ContextHolder.getAssetManager().open("$SUMMER_DIR/manifest.json").use { s -> LandscapeManifest.loadJson(s) }
            }
            if (landscapeId == TownLandscape.ID) {
                it.localPath = TOWN_DIR
                it.manifest = ContextHolder.getAssetManager().open("$TOWN_DIR/manifest.json").use { s -> LandscapeManifest.loadJson(s) }
            }
        }

    @JvmStatic
    fun build(context: LandscapeContext, landscapeId: String): LandscapeLoadTask {
        // An unknown id gets a fresh info, with any built-in manifest, and it is stored so later
        // calls reuse it.
        val info = LandscapeInfoCollection.get(landscapeId) ?: withManifest(LandscapeInfo(landscapeId)).also { LandscapeInfoCollection.put(it) }
        // The lock check runs before any builder is set, so a locked premium landscape gets no
        // builder from this call.
        if (info.isPremium() && !isUnlocked(info)) {
            return LockedLandscapeLoadTask(context, landscapeId)
        }
        // An existing builder is kept and not replaced.
        if (info.landscapeBuilder == null) {
            info.landscapeBuilder = findBuilder(landscapeId)
        }
        return LandscapeClassLoadTask(context, landscapeId)
    }

    /** The landscape class for an id. */
    @JvmStatic
    fun findBuilder(landscapeId: String): () -> Landscape {
        // Anything that matches none of these ids, including an unknown native id, is parsed as a
        // Uri and built as a photo landscape.
        if (landscapeId == SkyLandscape.ID) return { SkyLandscape() }
        if (isOcean(landscapeId)) return { OceanLandscape() }
        if (landscapeId == SUMMER_ID) return { SummerLandscape() }
        if (landscapeId == TownLandscape.ID) return { TownLandscape() }
        return { PhotoLandscape(Uri.parse(landscapeId)) }
    }

    /** The app's own landscapes have package-like ids named after the landscape ("….ocean"). */
    private fun isOcean(landscapeId: String): Boolean =
        LandscapeInfo.isNative(landscapeId) && landscapeId.substringAfterLast('.') == "ocean"

    /**
     * Open with the full version or a paid licence, or while the landscape's trial days last. Until
     * the host model has loaded its edition, only the trial counts.
     */
    private fun isUnlocked(info: LandscapeInfo): Boolean {
        // A missing link (no app instance, model or server state), or a state that is not ready,
        // leaves only the trial. Example: a trialDaysCounter of 2 unlocks the landscape, while 0
        // does not.
        val state = HostApp.getInstance()?.model?.serverState
        val unlocked = state != null && state.isReady && state.isUnlocked()
        return unlocked || info.trialDaysCounter > 0
    }

    /** The load of a premium landscape that is locked: it fails at once and builds nothing. */
    private class LockedLandscapeLoadTask(context: LandscapeContext, landscapeId: String) :
        LandscapeLoadTask(context, landscapeId) {
        override fun doInit() {
            // The task fails in doInit, so no builder is looked up and no landscape is built.
            errorFinish(RsError("locked", "Landscape is locked, id=$landscapeId"))
        }
    }
}
