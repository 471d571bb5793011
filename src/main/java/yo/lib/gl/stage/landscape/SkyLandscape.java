/*
 * A landscape that shows only sky and is built in code. init creates a LandscapeInfo with the
 * fixed ID and a manifest named "Sky", then hands the context and that info to the base init.
 * doInit supplies a SkyLandscapeView as the view.
 */
package yo.lib.gl.stage.landscape;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.weather.thunder.LandscapeContext;

public final class SkyLandscape extends Landscape {
    public static final Companion Companion = new Companion(null);
    public static final String ID = "com.yowindow.sky";
    private static final String NAME = "Sky";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public String toString() {
        return "SkyLandscape";
    }

    @Override
    protected void doInit() {
        setView(new SkyLandscapeView(this));
    }

    public final void init(LandscapeContext landscapeContext) {
        Intrinsics.checkNotNullParameter(landscapeContext, "context");
        LandscapeInfo landscapeInfo = new LandscapeInfo(ID);
        LandscapeManifest landscapeManifest = new LandscapeManifest();
        landscapeManifest.setName(NAME);
        landscapeInfo.setManifest(landscapeManifest);
        this.name = "SkyLandscape";
        init(landscapeContext, landscapeInfo);
        // Stores the same LandscapeInfo in info once the base init has returned.
        this.info = landscapeInfo;
    }
}
