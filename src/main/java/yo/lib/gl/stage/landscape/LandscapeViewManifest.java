/*
 * Describes one view of a landscape: photo credits, size, entrance mode, rotation, horizon level,
 * sky wishes, mask blur, sky level range and optional depth, parallax and water data. readJson
 * fills it from a JSON object; writeJson writes back a subset, leaving several fields out when
 * they hold their defaults. copy moves the simple display settings onto a new instance for another
 * LandscapeManifest. Setters run assertSeal and assertThread, so after seal() they throw, while
 * getters stop checking the thread. The owning LandscapeManifest supplies the format version used
 * for outline blur and the list of views used to share default water.
 */
package yo.lib.gl.stage.landscape;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.Log2;
import app.util.Strings;

import rs.lib.mp.FloatRange;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.thread.ThreadController;

public final class LandscapeViewManifest {
    /**
     * NaN marks an unset blur radius; isOutlineBlurRequired and writeJson both test for it.
     */
    public static final float DEFAULT_BLUR_RADIUS = Float.NaN;
    public static final boolean DEFAULT_WANT_SKY = true;
    /**
     * readJson maps "delayed" or a missing "entrance" key to 0 and "instant" to 1.
     */
    public static final int ENTRANCE_DELAYED = 0;
    public static final int ENTRANCE_INSTANT = 1;
    public static final Companion Companion = new Companion(null);
    private int _horizonLevel;
    private DepthInfo depthInfo;
    private String description;
    private int entranceMode;
    private int height;
    private int hudConflictLevel;
    private String id;
    /**
     * Raw flag from JSON; it is consulted only for format version 2 or later and only while the
     * blur radius is NaN.
     */
    private boolean isOutlineBlurRequired;
    /**
     * True only while resetHorizonLevel runs, letting setHorizonLevel store -1 without its
     * non-negative check.
     */
    private boolean isReseting;
    private boolean isSealed;
    private float maskBlurRadius;
    private float maskBlurScale;
    private final LandscapeManifest manifest;
    private ParallaxInfo parallaxInfo;
    private String photoAuthor;
    private String photoSource;
    private String photoUrl;
    private int rotation;
    private FloatRange skyLevelRange;
    private ThreadController threadController;
    private WaterManifest water;
    private int width;
    private boolean wantSky;
    private boolean wasSkyAutoMasked;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public LandscapeViewManifest(LandscapeManifest landscapeManifest) {
        Intrinsics.checkNotNullParameter(landscapeManifest, "manifest");
        this.manifest = landscapeManifest;
        ThreadController current = ThreadController.current();
        this.threadController = current == null ? ThreadController.main() : current;
        // -1 marks width, height, horizon level and HUD conflict level as unset; the blur scale
        // starts at full (1) and the sky is wanted by default.
        this.width = -1;
        this.height = -1;
        this._horizonLevel = -1;
        this.maskBlurRadius = Float.NaN;
        this.maskBlurScale = 1.0f;
        this.hudConflictLevel = -1;
        this.wantSky = true;
    }

    public final int getHudConflictLevel() {
        assertThread();
        return this.hudConflictLevel;
    }

    private final void assertSeal() {
        if (this.isSealed) {
            throw new IllegalStateException("sealed");
        }
    }

    private final void assertThread() {
        if (!this.isSealed && ThreadController.current() != null) {
            this.threadController.checkThread();
        }
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        assertSeal();
        assertThread();
        this.description = description;
    }

    public final int getEntranceMode() {
        return this.entranceMode;
    }

    // A set blur radius means no outline blur; older formats always require it.
    public final boolean isOutlineBlurRequired() {
        boolean required;
        if (!Float.isNaN(getMaskBlurRadius())) {
            return false;
        }
        if (this.manifest.getFormatVersion() >= 2) {
            required = this.isOutlineBlurRequired;
        } else {
            required = true;
        }
        return required;
    }

    public final int getWidth() {
        assertThread();
        return this.width;
    }

    public final void setWidth(int width) {
        assertSeal();
        assertThread();
        if (this.width != width) {
            this.width = width;
        }
    }

    public final int getHeight() {
        assertThread();
        return this.height;
    }

    public final void setHeight(int height) {
        assertThread();
        assertSeal();
        if (this.height != height) {
            this.height = height;
        }
    }

    public final DepthInfo getDepthInfo() {
        return this.depthInfo;
    }

    public final ParallaxInfo getParallaxInfo() {
        return this.parallaxInfo;
    }

    public final WaterManifest getWater() {
        return this.water;
    }

    /**
     * Copies descriptive and display settings only; id, width, height, HUD conflict level, sky
     * level range, depth, parallax and water keep the new instance's defaults, which are nulls or
     * -1.
     */
    public final LandscapeViewManifest copy(LandscapeManifest landscapeManifest) {
        Intrinsics.checkNotNullParameter(landscapeManifest, "manifestCopy");
        assertThread();
        LandscapeViewManifest landscapeViewManifest = new LandscapeViewManifest(landscapeManifest);
        landscapeViewManifest.photoAuthor = this.photoAuthor;
        landscapeViewManifest.photoUrl = this.photoUrl;
        landscapeViewManifest.setPhotoSource(this.photoSource);
        landscapeViewManifest.setDescription(this.description);
        landscapeViewManifest.entranceMode = this.entranceMode;
        // Copies the computed result rather than the raw flag, so the copy keeps this manifest's
        // answer even if its own format version differs.
        landscapeViewManifest.setOutlineBlurRequired(isOutlineBlurRequired());
        landscapeViewManifest.rotation = this.rotation;
        landscapeViewManifest.setWantSky(getWantSky());
        landscapeViewManifest.setWasSkyAutoMasked(getWasSkyAutoMasked());
        landscapeViewManifest._horizonLevel = this._horizonLevel;
        landscapeViewManifest.setMaskBlurRadius(getMaskBlurRadius());
        landscapeViewManifest.setMaskBlurScale(getMaskBlurScale());
        return landscapeViewManifest;
    }

    /**
     * Fields read with a default fall back to it when the key is absent, so a reused manifest does
     * not keep stale values for them.
     */
    public final void readJson(JsonObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "node");
        assertThread();
        JsonUtils jsonUtils = JsonUtils.instance;
        setDescription(JsonUtils.getString(jsonObject, "description"));
        setPhotoSource(JsonUtils.getString(jsonObject, "photoSource"));
        this.photoAuthor = JsonUtils.getString(jsonObject, "photoAuthor");
        this.photoUrl = JsonUtils.getString(jsonObject, "photoUrl");
        // Any value other than "instant" or "delayed" makes entranceModeFromString throw, ending
        // the read part-way with the fields before it already set.
        this.entranceMode = entranceModeFromString(JsonUtils.getStringOrDefault(jsonObject, "entrance", (String) null));
        setOutlineBlurRequired(JsonUtils.getBooleanOrDefault(jsonObject, "outlineBlurRequired", false));
        this.rotation = JsonUtils.getIntOrDefault(jsonObject, "rotation", 0);
        // Set to true first so a missing key restores the default even on a manifest read before.
        setWantSky(true);
        if (JsonUtils.hasKey(jsonObject, "wantSky")) {
            setWantSky(JsonUtils.getBooleanOrDefault(jsonObject, "wantSky", true));
        }
        setWasSkyAutoMasked(JsonUtils.getBooleanOrDefault(jsonObject, "wasSkyAutoMasked", false));
        this._horizonLevel = JsonUtils.getIntOrDefault(jsonObject, "horizonLevel", -1);
        // Clamps to 0..1 and keeps NaN as NaN. A value
        // of 1.5 becomes 1.
        setMaskBlurRadius(RangesKt.coerceAtMost(RangesKt.coerceAtLeast(JsonUtils.getFloatOrDefault(jsonObject, "maskBlurRadius", Float.NaN), 0.0f), 1.0f));
        // Clamped the same way as the radius but defaults to 1 when absent; for example -0.2
        // becomes 0.
        setMaskBlurScale(RangesKt.coerceAtMost(RangesKt.coerceAtLeast(JsonUtils.getFloatOrDefault(jsonObject, "maskBlurScale", 1.0f), 0.0f), 1.0f));
        this.hudConflictLevel = JsonUtils.getIntOrDefault(jsonObject, "hudConflictLevel", -1);
        // Width and height go through setters, so reading into a sealed manifest throws here if it
        // has not thrown earlier.
        setWidth(JsonUtils.getIntOrDefault(jsonObject, "width", -1));
        setHeight(JsonUtils.getIntOrDefault(jsonObject, "height", -1));
        // parseRange gives null when the object is absent or either bound is NaN; the thread check
        // also runs for a null object.
        this.skyLevelRange = parseRange(JsonUtils.getObject(jsonObject, "skyLevelRange"));
        this.depthInfo = readDepthMapJson(jsonObject);
        this.parallaxInfo = readParallaxMapJson(jsonObject);
        this.water = readWaterJson(jsonObject);
    }

    public final String getPhotoAuthor() {
        return this.photoAuthor;
    }

    public final void setPhotoAuthor(String photoAuthor) {
        this.photoAuthor = photoAuthor;
    }

    public final String getPhotoUrl() {
        return this.photoUrl;
    }

    public final void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public final String getPhotoSource() {
        return this.photoSource;
    }

    public final void setPhotoSource(String photoSource) {
        assertSeal();
        assertThread();
        this.photoSource = photoSource;
    }

    public final FloatRange getSkyLevelRange() {
        assertThread();
        return this.skyLevelRange;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final float getMaskBlurRadius() {
        assertThread();
        return this.maskBlurRadius;
    }

    public final void setMaskBlurRadius(float maskBlurRadius) {
        assertSeal();
        assertThread();
        if ((0.0f > maskBlurRadius || maskBlurRadius > 1.0f) && !Float.isNaN(maskBlurRadius)) {
            throw new Error("Invalid value " + maskBlurRadius);
        }
        this.maskBlurRadius = maskBlurRadius;
    }

    public final float getMaskBlurScale() {
        assertThread();
        return this.maskBlurScale;
    }

    public final void setMaskBlurScale(float maskBlurScale) {
        assertSeal();
        assertThread();
        if (maskBlurScale < 0.0f || maskBlurScale > 1.0f) {
            throw new Error("Invalid value " + maskBlurScale);
        }
        this.maskBlurScale = maskBlurScale;
    }

    public final String getId() {
        return this.id;
    }

    public final int getHorizonLevel() {
        assertThread();
        return this._horizonLevel;
    }

    private final FloatRange parseRange(JsonObject jsonObject) {
        assertThread();
        if (jsonObject == null) {
            return null;
        }
        JsonUtils jsonUtils = JsonUtils.instance;
        float min = JsonUtils.getFloat(jsonObject, "min");
        float max = JsonUtils.getFloat(jsonObject, "max");
        // A range such as min 0.2 and max 0.6 is kept; if either bound is NaN, the whole range is
        // dropped.
        if (Float.isNaN(min) || Float.isNaN(max)) {
            return null;
        }
        return new FloatRange(min, max);
    }

    // An empty "water" object means the default view's water.
    private final WaterManifest readWaterJson(JsonElement jsonElement) {
        WaterManifest waterManifest;
        assertThread();
        JsonUtils jsonUtils = JsonUtils.instance;
        JsonObject object = JsonUtils.getObject(jsonElement, "water");
        if (object == null) {
            return null;
        }
        // The default view is read before it joins the manifest's views; its empty "water" is a
        // water with the default values.
        if (object.isEmpty() && !this.manifest.getViews().isEmpty()) {
            // The default view's water object is returned as is, so both views hold the same
            // WaterManifest reference.
            waterManifest = this.manifest.getDefaultView().water;
        } else {
            // A non-empty object, or any object while the manifest has no views yet, gets its own
            // WaterManifest read from it.
            waterManifest = new WaterManifest();
            waterManifest.readJson(object);
        }
        return waterManifest;
    }

    private final DepthInfo readDepthMapJson(JsonObject jsonObject) {
        assertThread();
        JsonUtils jsonUtils = JsonUtils.instance;
        // Any JSON element under "depthMap" is accepted and passed as is to DepthInfo.readJson;
        // parallax data follows the same path.
        JsonElement element = jsonUtils.getElement(jsonObject, "depthMap");
        if (element == null) {
            return null;
        }
        DepthInfo info = new DepthInfo();
        info.readJson(element);
        return info;
    }

    private final ParallaxInfo readParallaxMapJson(JsonObject jsonObject) {
        assertThread();
        JsonUtils jsonUtils = JsonUtils.instance;
        JsonElement element = jsonUtils.getElement(jsonObject, "parallaxMap");
        if (element == null) {
            return null;
        }
        ParallaxInfo info = new ParallaxInfo();
        info.readJson(element);
        return info;
    }

    public final boolean getWantSky() {
        assertThread();
        return this.wantSky;
    }

    public final void setWantSky(boolean wantSky) {
        assertSeal();
        assertThread();
        this.wantSky = wantSky;
    }

    public final boolean getWasSkyAutoMasked() {
        assertThread();
        return this.wasSkyAutoMasked;
    }

    public final void setWasSkyAutoMasked(boolean wasSkyAutoMasked) {
        assertSeal();
        assertThread();
        this.wasSkyAutoMasked = wasSkyAutoMasked;
    }

    public final void setId(String id) {
        this.id = id;
    }

    private final int entranceModeFromString(String mode) {
        assertThread();
        // A null mode, meaning the key is absent, is treated like "delayed".
        if (mode == null) {
            return 0;
        }
        if (Intrinsics.areEqual("instant", mode)) {
            return 1;
        }
        if (Intrinsics.areEqual("delayed", mode)) {
            return 0;
        }
        throw new IllegalArgumentException("unexpected mode=" + mode);
    }

    /**
     * If setHorizonLevel throws, for example on a sealed manifest, the flag is left set.
     */
    public final void resetHorizonLevel() {
        assertThread();
        this.isReseting = true;
        setHorizonLevel(-1);
        this.isReseting = false;
    }

    /**
     * Returns to the constructor defaults, full scale and an unset radius, which makes
     * isOutlineBlurRequired fall back to the format version and stored flag.
     */
    public final void resetMaskBlur() {
        assertSeal();
        assertThread();
        setMaskBlurScale(1.0f);
        setMaskBlurRadius(Float.NaN);
    }

    /**
     * Wraps by one 360 step: 270 plus 180 gives 450, stored as 90; 0 minus 90 gives -90, stored as
     * 270.
     */
    public final void rotate(int degrees) {
        assertThread();
        int newRotation = this.rotation + degrees;
        this.rotation = newRotation;
        if (newRotation >= 360) {
            this.rotation = newRotation - 360;
        } else if (newRotation < 0) {
            this.rotation = newRotation + 360;
        }
    }

    /**
     * The unset value -1 gives false; 0 counts as set.
     */
    public final boolean isHorizonLevelSet() {
        assertThread();
        if (getHorizonLevel() >= 0) {
            return true;
        }
        return false;
    }

    public final void seal() {
        this.isSealed = true;
    }

    /**
     * Strings.check receives the non-negative condition; if it returns for a negative level other
     * than -1, the level is reported through Log2 and stored as 0.
     */
    public final void setHorizonLevel(int level) {
        assertSeal();
        assertThread();
        if (this.isReseting) {
            this._horizonLevel = level;
            return;
        }
        Strings.check(level >= 0, "Invalid level value " + level);
        this._horizonLevel = level;
        if (level < 0 && level != -1) {
            Log2.report(new IllegalArgumentException("Invalid horizon level " + level));
            this._horizonLevel = 0;
        }
    }

    public final void setOutlineBlurRequired(boolean isOutlineBlurRequired) {
        this.isOutlineBlurRequired = isOutlineBlurRequired;
    }

    /**
     * Delayed (0) gives null and instant (1) gives "instant"; the result comes from the
     * entranceMode field, and the argument appears only in the exception message.
     */
    private final String entranceModeToString(int mode) {
        assertThread();
        int entranceMode = this.entranceMode;
        if (entranceMode == 0) {
            return null;
        }
        if (entranceMode != 1) {
            throw new IllegalArgumentException("unexpected mode=" + mode);
        }
        return "instant";
    }

    @Override
    public String toString() {
        LinkedHashMap map = new LinkedHashMap();
        writeJson(map);
        return JsonUtils.instance.toJsonString(new JsonObject(map));
    }

    /**
     * Id, width, height, HUD conflict level, sky level range, depth, parallax and water are not
     * written, so reading this output back leaves them at their defaults.
     */
    public final void writeJson(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        assertThread();
        JsonUtils jsonUtils = JsonUtils.instance;
        JsonUtils.putString(map, "photoAuthor", this.photoAuthor);
        JsonUtils.putString(map, "photoUrl", this.photoUrl);
        JsonUtils.putString(map, "photoSource", this.photoSource);
        JsonUtils.putString(map, "description", this.description);
        JsonUtils.putString(map, "entrance", entranceModeToString(this.entranceMode));
        JsonUtils.putBoolean(map, "outlineBlurRequired", isOutlineBlurRequired(), false);
        JsonUtils.putInt(map, "rotation", this.rotation);
        JsonUtils.putBoolean(map, "wantSky", getWantSky(), true);
        // wasSkyAutoMasked is written only when true.
        if (getWasSkyAutoMasked()) {
            JsonUtils.putBoolean(map, "wasSkyAutoMasked", getWasSkyAutoMasked(), false);
        }
        int horizonLevel = this._horizonLevel;
        // Written only when set; -1 means unset.
        if (horizonLevel != -1) {
            JsonUtils.putInt(map, "horizonLevel", horizonLevel);
        }
        // The scale is written only alongside a set radius, so with a NaN radius neither key
        // appears.
        if (!Float.isNaN(getMaskBlurRadius())) {
            JsonUtils.putFloat(map, "maskBlurRadius", getMaskBlurRadius());
            JsonUtils.putFloat(map, "maskBlurScale", getMaskBlurScale());
        }
    }
}
