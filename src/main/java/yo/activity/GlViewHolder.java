/*
 * Creates the AppGlSurfaceView from the given context and disposes it on dispose(); MainFragment
 * adds the view to its layout and later calls dispose.
 */
package yo.activity;

import android.content.Context;

import yo.lib.gl.stage.AppGlSurfaceView;

/**
 * Holds the fragment's GL view.
 */
public final class GlViewHolder {
    public final AppGlSurfaceView glView;

    public GlViewHolder(Context context) {
        glView = new AppGlSurfaceView(context);
    }

    public void dispose() {
        glView.dispose();
    }
}
