/*
 * Shows the editor's photo in a PhotoPreviewView, either as a plain preview with the cut sky or
 * with a movable horizon line. On Next, horizon mode writes the chosen line into the landscape
 * manifest, and then the controller is told the tool is done. The mode must be set before
 * onCreateView runs, because the view setup and the hint are chosen from it there. The title, the
 * tool and the Next behaviour read the mode each time they are called. The manifest keeps the
 * level in full-scale units and the view works in bitmap rows, so the value is divided by
 * getScale() on the way in and multiplied by it on the way out.
 */
package app.eraser.choice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.landscape.naming.EditorTool;
import rs.lib.mp.locale.Localization;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.skyeraser.core.PhotoData;

/**
 * The editor's photo with its sky: in {@link Mode#MODE_PREVIEW} the photo with the sky cut so far
 * (the step after the sky choice), in {@link Mode#MODE_HORIZON_LEVEL} with the horizon line that
 * the user moves. Next keeps the horizon level (in the photo's own pixels) and goes to the
 * following step.
 */
public class SkyEraserPreviewFragment extends BaseFragment {
    public enum Mode {
        MODE_PREVIEW,
        MODE_HORIZON_LEVEL
    }

    /**
     * Defaults to the plain preview until setMode changes it.
     */
    private Mode mode = Mode.MODE_PREVIEW;
    private PhotoPreviewView previewView;

    public SkyEraserPreviewFragment(String tag) {
        super(tag);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public PhotoPreviewView getPreviewView() {
        return previewView;
    }

    private EditorTool getTool() {
        // The same tool is reported when the screen is shown and when Next is pressed, so both
        // calls follow the current mode.
        return mode == Mode.MODE_HORIZON_LEVEL ? EditorTool.HORIZON_LEVEL : EditorTool.SKY_EDITOR;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.sky_eraser_preview_fragment, container, false);
        previewView = rootView.findViewById(R.id.eraser_preview);
        PhotoData photo = getPhotoData();
        // The default view decides whether the mask is shown and holds any stored horizon level.
        LandscapeViewManifest view = photo.getLandscapeInfo().getManifest().getDefaultView();
        // a landscape without sky shows no mask
        previewView.setPhoto(photo.getBitmap(), view.getWantSky() ? photo.getMask() : null);
        boolean horizon = mode == Mode.MODE_HORIZON_LEVEL;
        previewView.setHorizonEditable(horizon);
        if (horizon) {
            // Without a stored level, the line starts at the bitmap's middle row, first scaled up
            // to manifest units so that the next line can divide it back like a stored value. For
            // example, a height of 1000 at scale 4 gives 2000, then 500. Integer division
            // truncates, so a stored 2003 at scale 4 also shows as row 500.
            int level = view.isHorizonLevelSet() ? view.getHorizonLevel() : photo.getBitmap().getHeight() / 2 * photo.getScale();
            previewView.setHorizonLevel(level / photo.getScale());
        }
        TextView hint = rootView.findViewById(R.id.eraser_preview_hint);
        hint.setText(horizon ? Localization.translate("Tap the horizon line") : Localization.translate("Preview"));
        Button next = rootView.findViewById(R.id.eraser_preview_next);
        next.setText(Localization.translate("Next"));
        next.setOnClickListener(v -> onNextClicked());
        return rootView;
    }

    @Override
    public String getScreenTitle() {
        return mode == Mode.MODE_HORIZON_LEVEL ? Localization.translate("Horizon level") : Localization.translate("Preview");
    }

    @Override
    public void onShown() {
        super.onShown();
        // Tells the controller which tool is active each time the screen comes up.
        getController().setCurrentTool(getTool());
    }

    private void onNextClicked() {
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            PhotoData photo = getPhotoData();
            LandscapeInfo info = photo.getLandscapeInfo();
            // The manifest is copied, edited and then set back on the info, so the info receives a
            // new manifest object instead of having its current one changed in place.
            LandscapeManifest manifest = info.getManifest().copy();
            // Bitmap row back to manifest units, e.g. row 500 at scale 4 stores 2000. If the user
            // never touched the view, the starting level set in onCreateView is what gets stored.
            manifest.getDefaultView().setHorizonLevel(previewView.getHorizonLevel() * photo.getScale());
            info.setManifest(manifest);
        }
        // Preview mode reaches only this call and leaves the manifest as it was.
        getController().onToolDone(getTool());
    }
}
