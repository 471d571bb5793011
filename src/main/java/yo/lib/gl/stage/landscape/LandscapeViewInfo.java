/*
 * Holds one landscape view's state: an id and optional water info, tied to its owning
 * LandscapeInfo. It is filled from JSON by readJson or from a LandscapeViewManifest by
 * setManifest, and written back by writeJson. copy carries only the id. Thread checks compare the
 * calling thread with the controller captured at construction and stop once seal() is called.
 * invalidate passes through to the LandscapeInfo, and WaterInfo calls it whenever its mask
 * changes.
 */
package yo.lib.gl.stage.landscape;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.text.TextUtils2;
import rs.lib.mp.thread.ThreadController;

public final class LandscapeViewInfo {
    public static final Companion Companion = new Companion(null);
    public static String ID_NIGHT = "night";
    private LandscapeViewManifest _manifest;
    private String id;
    private boolean isSealed;
    private final LandscapeInfo landscapeInfo;
    private ThreadController threadController;
    private WaterInfo water;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public LandscapeViewInfo(LandscapeInfo landscapeInfo) {
        Intrinsics.checkNotNullParameter(landscapeInfo, "landscapeInfo");
        this.landscapeInfo = landscapeInfo;
        ThreadController threadController = ThreadController.current();
        // Falls back to the main controller when the constructing thread has none, so assertThread
        // always has a controller to check against.
        this.threadController = threadController == null ? ThreadController.main() : threadController;
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final WaterInfo getWater() {
        return this.water;
    }

    public final void setWater(WaterInfo water) {
        this.water = water;
    }

    /**
     * The manifest has no default, so reading it before setManifest throws an
     * uninitialized-property exception.
     */
    public final LandscapeViewManifest getManifest() {
        LandscapeViewManifest landscapeViewManifest = this._manifest;
        if (landscapeViewManifest != null) {
            return landscapeViewManifest;
        }
        Intrinsics.throwUninitializedPropertyAccessException("_manifest");
        throw null;
    }

    @Override
    public String toString() {
        LinkedHashMap map = new LinkedHashMap();
        writeJson(map);
        String json = JsonUtils.instance.toJsonString(new JsonObject(map));
        // Appends the manifest's text, indented, after the JSON of id and water; like getManifest,
        // this throws when no manifest was set.
        return json + TextUtils2.instance.indent("\nmanifest...\n" + getManifest());
    }

    private final void assertSeal() {
        if (this.isSealed) {
            throw new IllegalStateException("sealed");
        }
    }

    private final void assertThread() {
        // Checks run only before sealing and only when the calling thread has a controller; a
        // sealed info can be used from any thread.
        if (!this.isSealed && ThreadController.current() != null) {
            this.threadController.checkThread();
        }
    }

    public final boolean isNight() {
        return Intrinsics.areEqual(ID_NIGHT, this.id);
    }

    public final LandscapeInfo getLandscapeInfo() {
        return this.landscapeInfo;
    }

    public final void readJson(JsonObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "node");
        this.id = JsonUtils.getString(jsonObject, "id");
        // A missing "water" object leaves current water untouched; an existing WaterInfo is reused
        // and updated in place rather than replaced.
        JsonObject object = JsonUtils.getObject(jsonObject, "water");
        if (object != null) {
            WaterInfo waterInfo = this.water;
            if (waterInfo == null) {
                waterInfo = new WaterInfo(this);
                this.water = waterInfo;
            }
            waterInfo.readJson(object);
        }
    }

    public final void writeJson(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        JsonUtils jsonUtils = JsonUtils.instance;
        JsonUtils.putString(map, "id", this.id);
        WaterInfo waterInfo = this.water;
        if (waterInfo != null) {
            // getOrCreateMap supplies the nested "water" map that WaterInfo fills with its own
            // keys.
            waterInfo.writeJson(jsonUtils.getOrCreateMap(map, "water"));
        }
    }

    public final void setContent(LandscapeViewInfo landscapeViewInfo) {
        Intrinsics.checkNotNullParameter(landscapeViewInfo, "ob");
        // Copies only the id; water and manifest stay as they are on this object.
        assertThread();
        this.id = landscapeViewInfo.id;
    }

    public final LandscapeViewInfo copy(LandscapeInfo landscapeInfo) {
        Intrinsics.checkNotNullParameter(landscapeInfo, "landscapeInfoCopy");
        assertThread();
        // The copy is bound to the given LandscapeInfo and captures the current thread's
        // controller, not this object's.
        LandscapeViewInfo landscapeViewInfo = new LandscapeViewInfo(landscapeInfo);
        landscapeViewInfo.setContent(this);
        return landscapeViewInfo;
    }

    public final void seal() {
        this.isSealed = true;
    }

    public final void setManifest(LandscapeViewManifest landscapeViewManifest) {
        Intrinsics.checkNotNullParameter(landscapeViewManifest, "value");
        this._manifest = landscapeViewManifest;
        WaterManifest waterManifest = landscapeViewManifest.getWater();
        // The id is taken from the manifest, and water info is created or updated, only when the
        // manifest has water; otherwise only the manifest reference is stored.
        if (waterManifest != null) {
            setId(landscapeViewManifest.getId());
            WaterInfo waterInfo = getWater();
            if (waterInfo == null) {
                waterInfo = new WaterInfo(this);
                setWater(waterInfo);
            }
            waterInfo.setManifest(waterManifest);
        }
    }

    public final void invalidate() {
        this.landscapeInfo.invalidateAll();
    }
}
