/*
 * Lets the user pick a location's current-weather provider or a weather station. The view model
 * holds the rows and the logic. The activity hooks listeners onto it in onCreate, starts it with
 * the intent extras, then feeds the adapter its rows. Provider taps mark the chosen row, and the
 * view model's answers come back as redraws, dialogs, the station map or a close with RESULT_OK.
 * Back, resume and activity results are also passed to the view model.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import rs.lib.mp.locale.Localization;
import yo.app.R;
import yo.host.billing.PurchaseLauncher;
import yo.host.ui.landscape.organizer.model.CategoryEvent;
import yo.host.ui.weather.currentsettings.CurrentWeatherSettingsViewModel;
import yo.host.ui.weather.currentsettings.HeaderItem;
import yo.host.ui.weather.currentsettings.ItemType;
import yo.host.ui.weather.currentsettings.ListItem;
import yo.host.ui.weather.currentsettings.WeatherStation;
import yo.host.ui.weather.map.StationsMapActivity;

/**
 * The screen that picks the current-weather provider or a weather station of a location
 * ("extra_location_id"; none for the home default). It shows the view model's rows and hands the
 * user's taps, dialog answers and back presses to it; RESULT_OK when it saved a choice.
 */
public class CurrentWeatherSettingsActivity extends AppCompatActivity {
    private CurrentWeatherSettingsViewModel viewModel;
    /**
     * Created with the activity, so it is never null when the view model's listeners redraw it.
     */
    private final Adapter adapter = new Adapter();
    private Function1<String, Unit> titleListener;
    private Function1<List<ListItem>, Unit> itemsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_settings_list);
        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // The view model is scoped to the activity and outlives recreation. That is why onDestroy
        // detaches the title and items listeners.
        viewModel = new ViewModelProvider(this).get(CurrentWeatherSettingsViewModel.class);
        titleListener = t -> {
            setTitle(t);
            return Unit.INSTANCE;
        };
        // The listener is kept in a field so onDestroy can remove the same instance it added.
        viewModel.getTitle().add(titleListener);
        itemsListener = items -> {
            adapter.setItems(items);
            return Unit.INSTANCE;
        };
        viewModel.getItems().add(itemsListener);
        // A selection or station change edits rows in place, so a full redraw picks it up.
        viewModel.setItemSelectedListener(item -> {
            adapter.notifyDataSetChanged();
            return Unit.INSTANCE;
        });
        viewModel.setStationChangedListener(item -> {
            adapter.notifyDataSetChanged();
            return Unit.INSTANCE;
        });
        viewModel.setCloseListener(() -> {
            setResult(Activity.RESULT_OK);
            finish();
            return Unit.INSTANCE;
        });
        // Opens the station map with the request's extras and code. Its answer comes back through
        // onActivityResult.
        viewModel.setHeaderButtonListener(request -> {
            Intent intent = new Intent(this, StationsMapActivity.class);
            intent.putExtras(request.extras);
            startActivityForResult(intent, request.requestCode);
            return Unit.INSTANCE;
        });
        // a tap on a locked premium station offers the full version
        viewModel.setItemClickListener(() -> {
            PurchaseLauncher.launch(this, 0);
            return Unit.INSTANCE;
        });
        viewModel.setDialogListener(e -> {
            showDialog(e);
            return Unit.INSTANCE;
        });
        // Plain and confirm dialogs share one builder. Only the actions present in the event get
        // their own button.
        viewModel.setConfirmDialogListener(e -> {
            showDialog(e);
            return Unit.INSTANCE;
        });
        viewModel.setMessageListener(message -> {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(Localization.get("Yes"), (d, w) -> viewModel.onPositiveClick())
                    .setNegativeButton(Localization.get("No"), (d, w) -> viewModel.onNegativeClick())
                    .show();
            return Unit.INSTANCE;
        });
        // Reads the rows after onViewCreated has handled the extras, and hands them to the adapter
        // straight away.
        viewModel.onViewCreated(getIntent().getExtras());
        adapter.setItems(viewModel.getItems().get());
    }

    private void showDialog(CategoryEvent e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(e.message);
        // "Yes" and "No" appear only with their action. "Cancel" always appears, and without a
        // negative action it only closes the dialog.
        if (e.positiveAction != null) builder.setPositiveButton(Localization.get("Yes"), (d, w) -> run(e.positiveAction));
        if (e.neutralAction != null) builder.setNeutralButton(Localization.get("No"), (d, w) -> run(e.neutralAction));
        if (e.negativeAction != null) builder.setNegativeButton(Localization.get("Cancel"), (d, w) -> run(e.negativeAction));
        else builder.setNegativeButton(Localization.get("Cancel"), null);
        builder.show();
    }

    private static void run(Function0<Unit> action) {
        action.invoke();
    }

    public CurrentWeatherSettingsViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public void onBackPressed() {
        // A true return means the view model used the back press, and the screen stays open.
        if (viewModel.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so rows can change after returning from another
        // screen.
        viewModel.refreshUnitsIfChanged();
    }

    @Override
    protected void onDestroy() {
        // Without this removal the longer-lived view model would keep calling into a destroyed
        // activity.
        viewModel.getTitle().remove(titleListener);
        viewModel.getItems().remove(itemsListener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reaches the view model. A cancelled map screen changes nothing.
        if (resultCode == Activity.RESULT_OK) viewModel.onActivityResult(requestCode, data);
    }

    /** A provider row was tapped: it becomes the only selected row. */
    private void onProviderClick(int position) {
        // Marks the tapped row and unmarks all others, including headers and stations. For
        // example, tapping position 2 of five rows leaves only row 2 selected. The view model is
        // told after the redraw.
        List<ListItem> items = viewModel.getItems().get();
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(i == position);
        }
        adapter.notifyDataSetChanged();
        viewModel.onItemSelected(position);
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ListItem> items = new ArrayList<>();

        /**
         * Keeps the list it is given, not a copy. The flags set in onProviderClick on the view
         * model's rows are the ones drawn.
         */
        void setItems(List<ListItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The enum's ordinal is the view type. onCreateViewHolder turns it back with
            // values()[viewType], so the two calls stay in step.
            return items.get(position).getType().ordinal();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Only stations and headers have their own layouts. Every other type, such as loading,
            // error or the custom-station row, uses the radio row.
            ItemType type = ItemType.values()[viewType];
            if (type == ItemType.TYPE_STATION) {
                // Station taps go to the view model by position. A locked premium station ends in
                // the purchase offer set up in onCreate.
                ReportWeatherViewHolder holder = new ReportWeatherViewHolder(inflater.inflate(R.layout.weather_station_item, parent, false));
                holder.setOnItemClick(position -> {
                    viewModel.onItemClick(position);
                    return Unit.INSTANCE;
                });
                return holder;
            }
            int layout = type == ItemType.TYPE_HEADER ? R.layout.weather_settings_header : R.layout.weather_settings_row;
            // An empty subclass, because RecyclerView.ViewHolder is abstract. onBindViewHolder
            // fills it through its itemView.
            return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ListItem item = items.get(position);
            if (holder instanceof ReportWeatherViewHolder) {
                ((ReportWeatherViewHolder) holder).bind(position, (WeatherStation) item);
                return;
            }
            View view = holder.itemView;
            if (item instanceof HeaderItem) {
                HeaderItem header = (HeaderItem) item;
                ((TextView) view.findViewById(R.id.title)).setText(header.getText());
                Button button = view.findViewById(R.id.button);
                button.setVisibility(header.isActionEnabled() ? View.VISIBLE : View.GONE);
                button.setText(header.getActionText());
                // The listener is set again on every bind, because holders are recycled between
                // headers.
                button.setOnClickListener(v -> viewModel.onHeaderButtonClick());
                return;
            }
            RadioButton row = (RadioButton) view;
            // A row with no text yet reads "Loading...".
            row.setText(item.getText() != null ? item.getText() : Localization.get("Loading..."));
            row.setChecked(item.isSelected());
            boolean selectable = item.getType() == ItemType.TYPE_PROVIDER;
            // An empty drawable hides the radio circle on rows that cannot be chosen.
            if (!selectable) row.setButtonDrawable(new android.graphics.drawable.ColorDrawable(0));
            if (selectable) {
                // The position is read at click time, so it stays correct after rows move.
                row.setOnClickListener(v -> onProviderClick(holder.getBindingAdapterPosition()));
            } else if (item.getType() == ItemType.TYPE_ERROR) {
                // Tapping the error row asks the view model to load the stations again.
                row.setOnClickListener(v -> viewModel.refreshStations());
            } else {
                // A recycled holder would otherwise keep the click action of the row it showed
                // before.
                row.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
