/*
 * Lets the user report the weather outside by picking one of six condition tiles, choose how long
 * the report should be kept, and send it. When the dialog is created, it marks every tile for day
 * or night from the sun's elevation at the current location. If the shared user weather store has
 * not expired and holds a matching id, that tile is selected again, and the layout is built into a
 * FrameLayout root that is rebuilt whenever the orientation changes. Tapping a new tile saves it
 * with the chosen interval to the shared store, and tapping the selected tile clears the store and
 * cancels the report worker. Send enqueues a request built from the selection, interval, time and
 * location, then dismisses the dialog.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import app.lib.model.weather.core.WeatherSettings;
import app.lib.model.weather.core.UserWeatherStore;
import rs.lib.android.fragment.BaseDialogFragment;

import rs.lib.mp.Analytics;
import rs.lib.mp.astro.AstroCalculator;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.time.Clock;

import rs.lib.mp.Log2;

import yo.app.R;
import yo.host.HostApp;
import yo.host.model.options.ReportPreferences;
import yo.host.ui.weather.report.ReportWeatherAdapter;
import yo.host.ui.weather.report.ReportWeatherItem;
import yo.host.worker.ReportWeatherRequest;
import yo.host.worker.ReportWeatherWorker;
import yo.lib.mp.model.location.GeoLocation;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;

public final class ReportWeatherDialogFragment extends BaseDialogFragment {

    /**
     * Orientation the current layout was built for, so onConfigurationChanged can skip rebuilding
     * when only other settings changed.
     */
    private int orientation;
    /**
     * Content view of the dialog; buildLayout empties and refills it, so every view lookup goes
     * through it and only works after doCreateDialog has assigned it.
     */
    private ViewGroup rootView;
    /**
     * One calculator shared by all night checks; isNightAt sets its time before every query, so a
     * query depends on that order.
     */
    private final AstroCalculator astroCalculator = new AstroCalculator();

    /**
     * Optional external listener, called from onDismiss after the superclass has handled the
     * dismissal.
     */
    public DialogInterface.OnDismissListener onDismissListener;
    /**
     * True when the last selectWeatherItem call moved the selection to a different index;
     * clearSelection resets it to false.
     */
    private boolean selectionChanged;
    /**
     * Fixed list of six tiles; a position in this list is what selectedItemIndex stores.
     */
    private final List<ReportWeatherItem> weatherItems;
    /**
     * Parallel to intervalMillis: the label at index i describes the duration at index i, for
     * example index 1 is "30 m" and 1,800,000 ms.
     */
    private final String[] intervalLabels;
    private final Long[] intervalMillis;
    /**
     * Index into both interval arrays; buildLayout sets it from the stored preference and
     * onIntervalSelected changes it.
     */
    private int selectedIntervalIndex;
    /**
     * -1 means no tile is selected; sendReport refuses to run in that state.
     */
    private int selectedItemIndex = -1;
    /**
     * Private copy of the shared store taken when the dialog is created; later changes are written
     * to the shared store itself.
     */
    private final UserWeatherStore reportSettings;
    /**
     * Set once a report has been sent.
     */
    public boolean sent;

    public ReportWeatherDialogFragment() {
        ReportWeatherItem[] items = new ReportWeatherItem[6];
        items[0] = new ReportWeatherItem("rain");
        items[1] = new ReportWeatherItem("overcast");
        items[2] = new ReportWeatherItem("partlyCloudy");
        items[3] = new ReportWeatherItem("clear");
        // Of the six tiles, only thunderstorm gets an icon set explicitly here.
        ReportWeatherItem thunderstorm = new ReportWeatherItem("thunderstorm");
        thunderstorm.setIcon(R.drawable.weather_icons_large_15);
        items[4] = thunderstorm;
        items[5] = new ReportWeatherItem("snow");
        weatherItems = CollectionsKt.listOf(items);
        // Labels are localized once, when the fragment is constructed.
        intervalLabels = new String[] {
                "15 " + Localization.get("m"),
                "30 " + Localization.get("m"),
                "1 " + Localization.get("h"),
        };
        // 15, 30 and 60 minutes in milliseconds, for example 1000 * 60 * 15 = 900,000.
        intervalMillis = new Long[] { 1000 * 60 * 15L, 1000 * 60 * 30L, 1000 * 60 * 60L };
        reportSettings = new UserWeatherStore();
    }

    @Override
    protected Dialog doCreateDialog(Bundle savedInstanceState) {
        Analytics.instance.logEvent("ugc_weather_dialog_open", null);

        // Each pass calls isNightNow again, so the sun position is recomputed once per tile.
        Iterator<ReportWeatherItem> it = weatherItems.iterator();
        while (it.hasNext()) {
            ReportWeatherItem item = it.next();
            item.setNight(isNightNow());
        }
        UserWeatherStore settings = WeatherSettings.userWeatherStore;
        // An expired store, a null id, or an id matching no tile all leave selectedItemIndex at
        // -1, so the dialog opens with nothing selected.
        if (!settings.isExpired()) {
            String selectedId = settings.weather;
            if (selectedId != null) {
                ReportWeatherItem item = null;
                for (ReportWeatherItem candidate : weatherItems) {
                    if (Objects.equals(candidate.getId(), selectedId)) {
                        item = candidate;
                        break;
                    }
                }
                if (item != null) {
                    selectedItemIndex = weatherItems.indexOf(item);
                }
            }
        }

        this.reportSettings.copyFrom(settings);

        FragmentActivity activity = getActivity();
        if (activity == null) throw new IllegalStateException("Required value was null.");

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);

        // The root must exist before buildLayout, which inflates into it and may call
        // selectWeatherItem for the restored index.
        this.rootView = new FrameLayout(activity);
        buildLayout();

        builder.setView(this.rootView);
        builder.setCancelable(true);

        Dialog result = builder.create();
        Window w = result.getWindow();
        if (w != null) {
            // Removes the dimming that is normally drawn behind a dialog.
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return result;
    }

    /**
     * Undoes selectWeatherItem in the UI only: prompt text, item flags, list refresh and a
     * disabled Send button; the caller clears the stored report.
     */
    private void clearSelection() {
        resetDescription();
        Iterator<ReportWeatherItem> it = weatherItems.iterator();
        while (it.hasNext()) {
            ReportWeatherItem item = it.next();
            item.setSelected(false);
        }
        RecyclerView.Adapter<?> adapter = weatherList().getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        selectionChanged = false;
        this.selectedItemIndex = -1;
        sendButton().setEnabled(false);
    }

    /**
     * The description view is null-checked because it is looked up in the current layout; every
     * other item is unselected, so at most one is selected afterwards.
     */
    private void selectWeatherItem(@NonNull ReportWeatherItem itemToSelect) {
        TextView description = descriptionView();
        if (description != null) {
            description.setText(itemToSelect.getDescription());
            description.setGravity(Gravity.CENTER_HORIZONTAL);
            description.setTypeface(null, Typeface.BOLD);
        }

        int index = weatherItems.indexOf(itemToSelect);
        // The comparison must run before selectedItemIndex is overwritten on the next line.
        selectionChanged = index != selectedItemIndex;
        this.selectedItemIndex = index;
        Log2.log("ReportWeatherDialogFragment", "selectWeatherItem: " + index);
        Iterator<ReportWeatherItem> it = weatherItems.iterator();
        while (it.hasNext()) {
            ReportWeatherItem item = it.next();
            boolean isSelected = item == itemToSelect;
            item.setSelected(isSelected);
            if (isSelected) {
                sendButton().setEnabled(true);
            }
        }
        RecyclerView.Adapter<?> adapter = weatherList().getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Works as a toggle: with tile 2 selected, a click on tile 4 gives index 4 != 2, so tile 4 is
     * selected and saved, while a second click on tile 2 gives 2 == 2, so the selection is
     * cleared.
     */
    private void onWeatherItemClick(ReportWeatherItem item) {
        int index = weatherItems.indexOf(item);
        boolean isSelected = index != this.selectedItemIndex;
        Log2.log("ReportWeatherDialogFragment", "onWeatherItemClick: " + index + ", selected=" + isSelected);
        if (isSelected) {
            selectWeatherItem(item);
            saveSelection();
        } else {
            clearSelection();
            // Deselecting also wipes the shared store and cancels the worker, so a kept report
            // ends right away.
            UserWeatherStore settings = WeatherSettings.userWeatherStore;
            settings.clear();
            ReportWeatherWorker.Companion worker = ReportWeatherWorker.Companion;
            FragmentActivity activity = getActivity();
            if (activity == null) throw new IllegalStateException("Required value was null.");
            worker.cancel(activity);
        }
    }

    /**
     * Send is only enabled after a selection, which selectedItemIndex of at least 0 reflects; the
     * check throws if that does not hold.
     */
    private void sendReport() {
        Analytics.instance.logEvent("ugc_weather_send", null);
        int selectedIndex = this.selectedItemIndex;
        if (!(selectedIndex >= 0)) throw new IllegalStateException("Selection must me positive or 0");
        Log2.log("ReportWeatherDialogFragment", "onSend: " + selectedIndex);

        FragmentActivity activity = getActivity();
        if (activity == null) throw new IllegalStateException("Required value was null.");

        ReportWeatherRequest request = new ReportWeatherRequest();
        request.setWeather(this.weatherItems.get(selectedIndex).getId());
        request.setKeepInterval(this.selectedIntervalMillis());

        ReportPreferences reportPreferences = ReportPreferences.instance;
        // The send counter in preferences goes up by one each time, before the request is
        // enqueued.
        reportPreferences.setReportCount(reportPreferences.getReportCount() + 1L);

        LocationModel locationModel = HostApp.getInstance().getModel().getLandscapeModel();
        request.setTime(Clock.now());
        // A geolocated landscape uses the live position and its accuracy with no location id, and
        // a fixed location uses its stored coordinates, NaN accuracy and its id.
        if (locationModel.isGeoLocation()) {
            GeoLocation.Position point = locationModel.getGeoPosition();
            request.setLatitude(point.getLatitude());
            request.setLongitude(point.getLongitude());
            request.setAltitude(point.getAltitude());
            request.setAccuracy(point.getAccuracy());
            request.setLocationId(null);
        } else {
            String id = locationModel.getLocationId();
            LocationInfo info = LocationInfos.get(id);
            request.setLatitude(info.getEarthPosition().getLatitude());
            request.setLongitude(info.getEarthPosition().getLongitude());
            request.setAltitude(info.getGeoInfo().getAltitude());
            request.setAccuracy(Float.NaN);
            request.setLocationId(id);
        }

        // GMT time and formatted coordinates are built only for the log line.
        String gmt = String.valueOf(Clock.toGmt(request.getTime()));
        LocationModel.Companion coordinates = LocationModel.Companion;
        Log2.log("ReportWeatherDialogFragment",
                "\ngmt=" + gmt + "\nlat=" + coordinates.format(request.getLatitude()) + "\nlon=" + coordinates.format(request.getLongitude()) + "\naltitude=" + coordinates.format(request.getAltitude()) + "\naccuracy=" + request.getAccuracy() + "\nlocationId=" + request.getLocationId());

        ReportWeatherWorker.Companion.enqueue(activity, request);
        // Public flag the caller can read after dismissal to learn that a report went out.
        this.sent = true;
    }

    private RecyclerView weatherList() {
        return this.rootView.findViewById(R.id.recycler_view);
    }

    private TextView descriptionView() {
        return this.rootView.findViewById(R.id.weather_description);
    }


    private void showIntervalDialog() {
        // Single-choice list with the current interval preselected; picking an entry is handled
        // right away, with no confirm button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(intervalLabels, selectedIntervalIndex, (di, i) -> onIntervalSelected(this, di, i));
        builder.create().show();
    }

    /**
     * Persists the chosen duration to preferences and refreshes the label; the shared weather
     * store only gets it at the next saveSelection.
     */
    private static void onIntervalSelected(ReportWeatherDialogFragment f, DialogInterface dialog, int index) {
        f.selectedIntervalIndex = index;
        ReportPreferences.instance.setKeepInterval(f.intervalMillis[index]);
        f.updateKeepWeatherSection();
        dialog.dismiss();
    }

    /**
     * Called on every build and every interval change; it sets the listener and both texts again
     * each time.
     */
    private void updateKeepWeatherSection() {
        rootView.findViewById(R.id.keep_weather_section).setOnClickListener(v -> onKeepWeatherClicked(this, v));

        TextView label = rootView.findViewById(R.id.keep_weather_label);
        label.setText(Localization.get("Keep the weather for"));

        TextView interval = rootView.findViewById(R.id.keep_weather_interval);
        interval.setText(intervalLabels[selectedIntervalIndex]);
    }

    private static void onKeepWeatherClicked(ReportWeatherDialogFragment f, View v) {
        f.showIntervalDialog();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log2.log("ReportWeatherDialogFragment", "onConfigurationChanged");
        // Selection and interval live in fields, so they survive the rebuild, which re-applies
        // them.
        if (orientation != newConfig.orientation) {
            buildLayout();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Replaces every child of the root with a newly inflated layout, so views and listeners from
     * the previous build are dropped.
     */
    private void buildLayout() {
        Activity activity = getActivity();
        if (activity == null) throw new IllegalStateException("Required value was null.");
        Resources resources = activity.getResources();

        orientation = resources.getConfiguration().orientation;
        rootView.removeAllViews();
        View layout = LayoutInflater.from(activity).inflate(R.layout.report_weather_dialog, null, false);
        rootView.addView(layout);

        // Send starts disabled; the restore step below enables it again when a tile is selected.
        sendButton().setEnabled(false);
        sendButton().setText(Localization.get("Send"));
        sendButton().setOnClickListener(v -> onSendClicked(this, v));

        ((TextView)rootView.findViewById(R.id.title)).setText(Localization.get("Help YoWindow."));
        resetDescription();

        // Portrait lays the six tiles out as three columns, so two rows; landscape uses one column
        // per tile, so all six sit in one row.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            weatherList().setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        } else {
            weatherList().setLayoutManager(new StaggeredGridLayoutManager(weatherItems.size(), StaggeredGridLayoutManager.VERTICAL));
        }
        ReportWeatherAdapter adapter = new ReportWeatherAdapter(weatherItems);
        // The adapter passes the tapped item, and the lambda returns Unit because the callback is
        // a Kotlin function type.
        adapter.setOnItemClick(it -> {
            dispatchItemClick(this, (ReportWeatherItem) it);
            return Unit.INSTANCE;
        });
        weatherList().setAdapter(adapter);

        // Re-applies a selection restored from the store or kept across a rotation.
        if (selectedItemIndex != -1) selectWeatherItem(weatherItems.get(selectedItemIndex));

        // A stored interval that is not one of the offered ones falls back to the first
        int i = ArraysKt.indexOf(intervalMillis, ReportPreferences.instance.getKeepInterval());
        if (i == -1) i = 0;
        selectedIntervalIndex = i;
        updateKeepWeatherSection();

        CheckBox checkBox = this.rootView.findViewById(R.id.show_weather_report_button);
        checkBox.setText(Localization.format("Show \"{0}\" button", Localization.get("Fix Weather")));

        ReportPreferences preferences = ReportPreferences.instance;
        checkBox.setChecked(preferences.isShowReportButton(true));
        // Each toggle is written to preferences at once, not only on Send.
        checkBox.setOnCheckedChangeListener((button, checked) -> onShowButtonChecked(checkBox, button, checked));
    }

    /**
     * Stores the checkbox's current state as the show-report-button preference.
     */
    private static void onShowButtonChecked(@NonNull CheckBox checkBox, CompoundButton button, boolean checked) {
        ReportPreferences.instance.setShowReportButton(checkBox.isChecked());
    }


    /**
     * Sends first, stores the checkbox state once more, then closes the dialog, which triggers
     * onDismiss.
     */
    private static void onSendClicked(ReportWeatherDialogFragment f, View v) {
        f.sendReport();

        CheckBox checkBox = f.rootView.findViewById(R.id.show_weather_report_button);
        ReportPreferences.instance.setShowReportButton(checkBox.isChecked());

        Dialog dialog = f.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Does nothing without a selection; otherwise it writes the interval, then the weather id,
     * then calls apply on the shared store.
     */
    private void saveSelection() {
        int index = this.selectedItemIndex;
        if (index == -1) {
            return;
        }
        UserWeatherStore settings = WeatherSettings.userWeatherStore;
        ReportWeatherItem item = weatherItems.get(index);
        settings.setKeepInterval(selectedIntervalMillis());
        settings.setWeather(item.getId());
        settings.apply();
    }

    // Intentionally empty.
    private static void clearPending() {
    }

    @Override
    public void onDestroy() {
        Log2.log("ReportWeatherDialogFragment", "onDestroy:");

        // The empty task is posted to the main looper, so it runs after onDestroy has returned.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> clearPending());

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log2.log("ReportWeatherDialogFragment", "onDestroyView:");
        super.onDestroyView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.onDismissListener != null) {
            this.onDismissListener.onDismiss(dialog);
        }
        Log2.log("ReportWeatherDialogFragment", "onDismiss");
    }

    /**
     * Opposite of the styling in selectWeatherItem: the prompt text, a normal typeface and start
     * alignment.
     */
    private void resetDescription() {
        TextView description = descriptionView();
        if (description != null) {
            description.setText(Localization.get("What is the weather outside?"));
            description.setTypeface(null, Typeface.NORMAL);
            description.setGravity(Gravity.START);
        }
    }

    /**
     * Static bridge the adapter's click lambda uses to reach the private toggle logic.
     */
    public static void dispatchItemClick(ReportWeatherDialogFragment f, ReportWeatherItem item) {
        f.onWeatherItemClick(item);
    }

    private Button sendButton() {
        return this.rootView.findViewById(R.id.button);
    }

    private LocationInfo currentLocationInfo() {
        // Looks up information for the landscape model's location id, even when that model is
        // geolocated.
        String id = HostApp.getInstance().getModel().getLandscapeModel().getLocationId();
        LocationInfo result = LocationInfos.get(id);
        return result;
    }

    public boolean isNightNow() {
        LocationInfo info = currentLocationInfo();
        return isNightAt(Clock.now(), info);
    }

    // Night is when the sun is below the horizon.
    public boolean isNightAt(long moment, @NonNull LocationInfo locationInfo) {
        // Must run before getSunPosition because the calculator is shared; an elevation below 0
        // degrees counts as night.
        astroCalculator.setTime(moment);
        return astroCalculator.getSunPosition(locationInfo.getEarthPosition()).elevation < 0.0;
    }

    private long selectedIntervalMillis() {
        // Current interval in milliseconds, for example 3,600,000 when index 2 ("1 h") is
        // selected.
        return intervalMillis[selectedIntervalIndex];
    }

}
