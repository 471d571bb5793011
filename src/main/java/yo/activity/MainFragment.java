/*
 * Main screen fragment. onViewCreated builds the GL view holder and places its view first in the
 * layout. It then creates and starts the AppContext and adds the FPS overlay and the weather
 * report button. On a fresh creation it also handles the launch intent and starts due guides after
 * the host load. Lifecycle calls go to the GL view, to AppContext and to MainMenuController, and
 * onDestroyView disposes each of them. The orientation is tracked, so only real changes are
 * dispatched.
 */
package yo.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.widget.Button;

import androidx.activity.OnBackPressedCallback;

import rs.lib.mp.event.Signal;
import rs.lib.mp.locale.Localization;
import yo.activity.guide.LockedLandscapeController;
import yo.app.AppContext;
import yo.app.R;
import yo.app.fps.FpsOverlay;
import yo.host.HostApp;
import yo.host.model.options.ReportPreferences;
import yo.host.ui.weather.ReportWeatherDialogFragment;
import rs.lib.mp.thread.ThreadController;
import yo.host.settings.debug.DebugSettings;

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
    /**
     * Created with the fragment, before any view exists; it uses the fragment only when menu,
     * result and resume calls arrive.
     */
    private final MainMenuController menu = new MainMenuController(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    /** The action bar's overflow item opens the menu's list ({@link MainMenuController}). */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu.onCreateOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids the menu does not know return false from it and go on to the superclass.
        return menu.onItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The menu claims only its two request codes; all others go to HostFragment, which asks
        // ActivityController and then the update flow.
        if (menu.onActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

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
        holder.glView.getOnPremiumLandscape().add(this::offerLockedLandscape);
        // The controller is set before the AppContext is created and started, so getController()
        // already returns the holder while they run.
        setController(new FragmentController(holder));
        // Read from the current configuration, so onConfigurationChanged compares against the real
        // starting value rather than the portrait default.
        orientation = getResources().getConfiguration().orientation;
        app = new AppContext(this);
        app.start();
        // Bound to the view's lifecycle owner, so the callback is removed when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (app.onBackPressed()) return;
                // When AppContext does not consume the press, the callback disables itself and
                // dispatches again, so the next handler or the activity's default runs; it then
                // re-enables for later presses.
                setEnabled(false);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
        // With attachToRoot true, the overlay is added to the root after the GL view, and so is
        // drawn above it.
        inflater().inflate(R.layout.fps_overlay, (ViewGroup) view, true);
        fpsOverlay = new FpsOverlay(this);
        fpsOverlay.start();
        inflater().inflate(R.layout.weather_report_button, (ViewGroup) view, true);
        updateReportWeatherButton();
        // Only on a fresh creation; after recreation the launch intent and due guides are not
        // handled a second time.
        if (savedInstanceState == null) {
            handleIntent(requireActivity().getIntent());
            HostApp.getInstance().requestLoad(() -> {
                // The load may finish after the fragment was removed; isAdded skips the guides
                // then.
                if (isAdded()) getGuideController().startDueGuides();
            });
        }
    }

    /** The full version is offered for a premium landscape the main screen was to show. */
    private kotlin.Unit offerLockedLandscape(String landscapeId) {
        // With no view, because the fragment was detached or its view destroyed, the offer is
        // skipped.
        if (getView() != null) new LockedLandscapeController(this, landscapeId, 1).start();
        // Returns Unit because the signal's listener is a Kotlin function returning Unit.
        return kotlin.Unit.INSTANCE;
    }

    /**
     * The "Fix Weather" button opens the weather report dialog; it shows while the user keeps it
     * on (the dialog's checkbox).
     */
    private void updateReportWeatherButton() {
        View view = getView();
        if (view == null) return;
        Button button = view.findViewById(R.id.report_weather_button);
        button.setText(Localization.get("Fix Weather"));
        button.setOnClickListener(v -> showReportWeatherDialog());
        button.setVisibility(ReportPreferences.instance.isShowReportButton(true) ? View.VISIBLE : View.GONE);
    }

    /** Opens the dialog where the user reports the weather outside. */
    public ReportWeatherDialogFragment showReportWeatherDialog() {
        ReportWeatherDialogFragment dialog = new ReportWeatherDialogFragment();
        // Refreshing on dismiss lets the dialog's checkbox hide or show the button as soon as the
        // dialog closes.
        dialog.onDismissListener = d -> updateReportWeatherButton();
        dialog.show(getChildFragmentManager(), "report_weather");
        return dialog;
    }

    private LayoutInflater inflater() {
        return LayoutInflater.from(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // getController() is null before onViewCreated and after onDestroyView, so the GL view is
        // resumed only while the view exists.
        if (getController() != null) {
            getController().getGlViewHolder().glView.onResume();
        }
        menu.onResume();
    }

    @Override
    public void onPause() {
        if (getController() != null) {
            // The GL view pauses before HostFragment marks the fragment paused.
            getController().getGlViewHolder().glView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onViewCreated runs before onStart, so app is already set here.
        app.setStopped(false);
    }

    @Override
    public void onStop() {
        app.setStopped(true);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The app object is disposed before the GL holder, so it is gone before its GL view is
        // released.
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
        // Changes that keep the orientation dispatch nothing; for example, a turn from portrait
        // (1) to landscape (2) updates the field and fires the fragment's signal first, then the
        // app's.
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

    @Override
    public AppContext getAppContext() {
        return app;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * A double tap on the landscape in a debug or beta build: the frame-rate overlay is switched
     * on or off (it follows the debug setting).
     */
    public void onDebugDoubleTouch() {
        // Each call flips the stored flag, so two double taps restore the original visibility.
        ThreadController.main().post(() -> DebugSettings.setFpsVisible(!DebugSettings.isFpsVisible()));
    }

    /** Counts the main screen's notifications (its reload requests). */
    private int screenNotificationCount;

    /** The main screen asks the fragment to reflect a reload: the action bar and menus are rebuilt. */
    public void onScreenNotification() {
        // The counter only grows; it tells how many reloads have been announced since the fragment
        // was created.
        screenNotificationCount++;
        if (getActivity() != null) {
            // getActivity() is null while the fragment is detached; then only the count changes.
            getActivity().invalidateOptionsMenu();
        }
    }

    public int getScreenNotificationCount() {
        return screenNotificationCount;
    }

    public void onAdDialogOpen() {
        // Ad dialogs and offers set the same flag that sharing sets in HostFragment; opens are not
        // counted, so any close clears it.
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
