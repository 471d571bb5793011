/*
 * Per-view water state: a link to a WaterManifest and an optional mask rectangle, owned by one
 * LandscapeViewInfo. The rectangle is written to JSON by formatRect as "x, y, width, height" text
 * and read back through parseRect. Setting it calls invalidate, which goes through the view info
 * to invalidate the whole LandscapeInfo. Seal and thread checks follow the same rule as the view
 * info: the thread is checked only before seal().
 */
package yo.lib.gl.stage.landscape;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.display.Rectangle;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.thread.ThreadController;

public final class WaterInfo {
    private boolean isSealed;
    /**
     * Must be set before getManifest is called; until then getManifest throws.
     */
    public WaterManifest manifest;
    private Rectangle maskRect;
    private final LandscapeViewInfo landscapeViewInfo;
    private ThreadController threadController;

    public WaterInfo(LandscapeViewInfo landscapeViewInfo) {
        Intrinsics.checkNotNullParameter(landscapeViewInfo, "landscapeViewInfo");
        this.landscapeViewInfo = landscapeViewInfo;
        ThreadController current = ThreadController.current();
        this.threadController = current == null ? ThreadController.main() : current;
    }

    public final WaterManifest getManifest() {
        WaterManifest waterManifest = this.manifest;
        if (waterManifest != null) {
            return waterManifest;
        }
        Intrinsics.throwUninitializedPropertyAccessException("manifest");
        throw null;
    }

    public final void setManifest(WaterManifest waterManifest) {
        Intrinsics.checkNotNullParameter(waterManifest, "<set-?>");
        this.manifest = waterManifest;
    }

    public final Rectangle getMaskRect() {
        return this.maskRect;
    }

    public final LandscapeViewInfo getLandscapeViewInfo() {
        return this.landscapeViewInfo;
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

    public final String formatRect(Rectangle rect) {
        Intrinsics.checkNotNullParameter(rect, "r");
        // Values are joined by ", " in x, y, width, height order, the same order parseRect reads
        // from groups 1 to 4.
        return rect.getX() + ", " + rect.getY() + ", " + rect.getWidth() + ", " + rect.getHeight();
    }

    // Fills the given rect (or a new one) from the four groups of RECT_REGEXP; null when the text doesn't match.
    public final Rectangle parseRect(Rectangle rect, String text) {
        MatchResult match;
        if (text == null) {
            return null;
        }
        if (rect == null) {
            // A new Rectangle is created only after the text is known to be non-null; a failed match
            // returns null without changing the given rect.
            rect = new Rectangle();
        }
        match = WaterInfoKt.RECT_REGEXP.find(text, 0);
        if (match == null) {
            return null;
        }
        // A group that is not a valid float makes Float.parseFloat throw, after earlier fields of
        // the rect may already have been set.
        rect.setX(Float.parseFloat((String) match.getGroupValues().get(1)));
        rect.setY(Float.parseFloat((String) match.getGroupValues().get(2)));
        rect.setWidth(Float.parseFloat((String) match.getGroupValues().get(3)));
        rect.setHeight(Float.parseFloat((String) match.getGroupValues().get(4)));
        return rect;
    }

    public final void readJson(JsonObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "node");
        // When parseRect returns null the mask is cleared; setMaskRect runs, and invalidates, in
        // both cases.
        setMaskRect(parseRect((Rectangle) null, JsonUtils.getString(jsonObject, "maskRect")));
    }

    public final void writeJson(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        Rectangle rect = this.maskRect;
        // With no mask the "maskRect" key is left out.
        if (rect != null) {
            JsonUtils.putString(map, "maskRect", formatRect(rect));
        }
    }

    public final void setMaskRect(Rectangle rect) {
        assertThread();
        // Once sealed this throws before the mask changes or anything is invalidated.
        assertSeal();
        this.maskRect = rect;
        invalidate();
    }

    public final void invalidate() {
        this.landscapeViewInfo.invalidate();
    }

    public final void seal() {
        this.isSealed = true;
    }
}
