/*
 * Shows the selected station's temperature in a single TextView, set once when the view is created
 * from the activity-scoped StationsMapViewModel.
 */
package yo.host.ui.weather.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import rs.lib.android.fragment.BaseFragment;
import rs.lib.mp.locale.Localization;
import yo.host.ui.weather.currentsettings.TemperatureInfo;
import yo.host.ui.weather.currentsettings.WeatherStation;

/**
 * The current weather of the station chosen on the map, in its bottom sheet.
 */
public final class StationWeatherFragment extends BaseFragment {
    public StationWeatherFragment() {
        setLogTag("StationWeatherFragment");
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        // Activity scope yields the same instance as any other fragment of this activity asking
        // for it; a fragment scope would give a fresh one with no selection.
        StationsMapViewModel viewModel = new ViewModelProvider(requireActivity()).get(StationsMapViewModel.class);
        WeatherStation station = viewModel.getSelectedStation();
        TemperatureInfo temperature = station != null ? station.getTemperature() : null;
        // A null station or a null temperature gives the localized "No data" text; the text is
        // never updated after this.
        view.setText(temperature != null ? Localization.get("Temperature") + ": " + temperature.text : Localization.get("No data"));
        return view;
    }
}
