/*
 * Loads the packed UI resources for the device's display density as a child task of this composite
 * task. doInit maps Constants.dpiId to one of five asset sets, builds a UiLoader over a raw image
 * resource and a raw binary resource for that set, sets its scale and scaled size, and adds it as
 * a child. The chosen index is kept in dpiId, and getRoot and getLoader expose the loader's
 * result. doFinish passes the loader's cancellation on to this task. getRoot needs the loader, so
 * it must not be called after clearLoader.
 */
package yo.host;

import android.content.Context;


import app.Constants;
import rs.lib.android.resource.ResourceIdSource;

import rs.lib.mp.DpiScale;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.ui.DisplayRoot;
import rs.lib.mp.ui.UiLoader;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.ContextHolder;

public class DpiUiResourceTask extends CompositeTask {
    private UiLoader loader;
    private StageRenderer stage;
    public int dpiId;

    public DpiUiResourceTask(StageRenderer stage) {
        this.stage = stage;
    }

    /**
     * Indexes 0 to 4 map to the ldpi through xxhdpi binary; any other index throws, with its scale
     * in the message.
     */
    private int getUiBinResId(int dpiId) {
        if (dpiId == 0) {
            return yo.app.R.raw.ldpi_ui_bin;
        }
        if (dpiId == 1) {
            return yo.app.R.raw.mdpi_ui_bin;
        }
        if (dpiId == 2) {
            return yo.app.R.raw.hdpi_ui_bin;
        }
        if (dpiId == 3) {
            return yo.app.R.raw.xhdpi_ui_bin;
        }
        if (dpiId == 4) {
            return yo.app.R.raw.xxhdpi_ui_bin;
        }
        throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + DpiScale.INSTANCE.scale(dpiId));
    }

    /**
     * The 512 base is multiplied by the index's density scale; for example, a scale of 2.0 gives
     * 1024.
     */
    private int getScaledSize(int dpiId) {
        return (int) (512 * DpiScale.INSTANCE.scale(dpiId));
    }

    /**
     * Must stay in step with getUiBinResId so the image and its binary description come from the
     * same density.
     */
    private int getUiPngResId(int dpiId) {
        if (dpiId == 0) {
            return yo.app.R.raw.ldpi_ui_png;
        }
        if (dpiId == 1) {
            return yo.app.R.raw.mdpi_ui_png;
        }
        if (dpiId == 2) {
            return yo.app.R.raw.hdpi_ui_png;
        }
        if (dpiId == 3) {
            return yo.app.R.raw.xhdpi_ui_png;
        }
        if (dpiId == 4) {
            return yo.app.R.raw.xxhdpi_ui_png;
        }
        throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + DpiScale.INSTANCE.scale(dpiId));
    }

    public DisplayRoot getRoot() {
        return loader.getRoot();
    }

    public UiLoader getLoader() {
        return loader;
    }

    @Override
    protected void doFinish(TaskEvent taskResult) {
        super.doFinish(taskResult);
        // Without this, a cancelled loader would leave this task looking like a normal finish.
        if (loader.isCancelled()) {
            setCancelled(true);
        }
    }

    @Override
    protected void doInit() {
        float scale;
        int dpiId = Constants.dpiId;
        // Indexes 0 to 4 have their own assets and need no extra scaling.
        if (dpiId != 5) {
            scale = 1;
        } else {
            // Highest density falls back to the xxhdpi assets, scaled up
            dpiId = 4;
            // dpiId has already been changed to 4, so the result is scale(5) divided by scale(4).
            // For example, scales of 4 and 3 give about 1.33.
            scale = DpiScale.INSTANCE.scale(5) / DpiScale.INSTANCE.scale(dpiId);
        }
        this.dpiId = dpiId;
        Context context = ContextHolder.getContext();
        // A final copy, because the anonymous sources below capture it.
        final int dpi = dpiId;
        // The resource ids are looked up through getResId when the loader asks for them, not while
        // it is being built.
        UiLoader uiLoader = new UiLoader(this.stage, new ResourceIdSource(context) {
            @Override
            public int getResId() {
                return getUiPngResId(dpi);
            }
        }, new ResourceIdSource(context) {
            @Override
            public int getResId() {
                return getUiBinResId(dpi);
            }
        }, 2);
        this.loader = uiLoader;
        uiLoader.scale = scale;
        // Uses the index after fallback, so index 5 gets the xxhdpi size.
        uiLoader.scaledSize = getScaledSize(dpiId);
        add(this.loader);
    }

    public void clearLoader() {
        this.loader = null;
    }
}
