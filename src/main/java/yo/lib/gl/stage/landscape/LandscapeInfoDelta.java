/*
 * Records which parts of a LandscapeInfo changed, as flags read back through getters. setAll and
 * setHorizonLevel also raise isModified. setManifest leaves it untouched, and setModified lets a
 * caller set or clear it directly.
 */
package yo.lib.gl.stage.landscape;

import kotlin.jvm.internal.Intrinsics;

public final class LandscapeInfoDelta {

    /**
     * Becomes true on any setAll or setHorizonLevel call, whatever value is passed; setAll(false)
     * still marks the delta modified.
     */
    private boolean isModified;
    private final LandscapeInfo info;

    private boolean all;
    private boolean horizonLevel;
    private boolean manifest;

    public LandscapeInfoDelta(LandscapeInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        this.info = info;
    }

    public final boolean getAll() {
        return this.all;
    }

    public final boolean getHorizonLevel() {
        return this.horizonLevel;
    }

    public final LandscapeInfo getInfo() {
        return this.info;
    }

    public final boolean getManifest() {
        return this.manifest;
    }

    public final boolean isModified() {
        return this.isModified;
    }

    public final void setAll(boolean all) {
        this.isModified = true;
        this.all = all;
    }

    public final void setHorizonLevel(boolean horizonLevel) {
        this.isModified = true;
        this.horizonLevel = horizonLevel;
    }

    public final void setManifest(boolean manifest) {
        this.manifest = manifest;
    }

    public final void setModified(boolean isModified) {
        this.isModified = isModified;
    }
}
