package yo.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;

import rs.lib.mp.event.Signal;
import yo.app.AppContext;
import yo.app.R;
import yo.app.fps.FpsOverlay;

/**
 * The main screen: the landscape view with its controllers.
 */
public class MainFragment extends HostFragment {
    /**
     * Dispatched when the screen turns; {@link #getOrientation()} then holds the new value.
     */
    public final Signal<Object> onOrientationChange = new Signal<>();
    private AppContext app;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private FpsOverlay fpsOverlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    /** The GL view goes under the fragment's other views. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GlViewHolder holder = new GlViewHolder(requireContext());
        ((ViewGroup) view).addView(holder.glView, 0);
        setController(new FragmentController(holder));
        orientation = getResources().getConfiguration().orientation;
        app = new AppContext(this);
        app.start();
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (app.onBackPressed()) return;
                setEnabled(false);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });
        inflater().inflate(R.layout.fps_overlay, (ViewGroup) view, true);
        fpsOverlay = new FpsOverlay(this);
        fpsOverlay.start();
    }

    private LayoutInflater inflater() {
        return LayoutInflater.from(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getController() != null) {
            getController().getGlViewHolder().glView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (getController() != null) {
            getController().getGlViewHolder().glView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        app.setStopped(false);
    }

    @Override
    public void onStop() {
        app.setStopped(true);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        app.dispose();
        if (fpsOverlay != null) {
            fpsOverlay.dispose();
            fpsOverlay = null;
        }
        if (getController() != null) {
            getController().getGlViewHolder().dispose();
            setController(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation == newConfig.orientation) return;
        orientation = newConfig.orientation;
        onOrientationChange.dispatch(null);
        app.onOrientationChange.dispatch(null);
    }

    /**
     * The main screen's app object; null before the view is made.
     */
    public AppContext getApp() {
        return app;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
     */
    public int getOrientation() {
        return orientation;
    }

    public void onAdDialogOpen() {
        app.setNativeWindowOpen(true);
    }

    public void onAdDialogClose() {
        app.setNativeWindowOpen(false);
    }

    public void onOfferOpen() {
        app.setNativeWindowOpen(true);
    }

    public void onOfferClose() {
        app.setNativeWindowOpen(false);
    }
}
