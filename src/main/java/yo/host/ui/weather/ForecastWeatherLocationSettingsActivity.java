/*
 * Lets the user pick a location's forecast provider from a radio list built in code. The list has
 * a "Default" row and one row per forecast provider, with the location's current choice checked. A
 * tap on any row writes that choice through the controller, then closes with RESULT_OK.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.lib.model.weather.core.WeatherSettings;
import rs.lib.mp.locale.Localization;
import yo.host.ui.weather.currentsettings.WeatherSettingsController;

/**
 * Picks the forecast provider of a location ("extra_location_id"): the default or one of the
 * forecast providers. A choice is written to the location and the screen closes with RESULT_OK.
 */
public class ForecastWeatherLocationSettingsActivity extends AppCompatActivity {
    private final WeatherSettingsController controller = new WeatherSettingsController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localization.get("Weather forecast"));
        controller.setLocationId(getIntent().getStringExtra("extra_location_id"));
        // null means the location uses the default provider, so the "Default" row is checked.
        String selected = controller.getProviderId("forecast");
        RadioGroup group = new RadioGroup(this);
        // The default row passes null as its provider id, so choosing it clears the location's own
        // choice.
        addRow(group, null, Localization.get("Default") + " (" + WeatherSettings.getProviderName(WeatherSettings.getDefaultProviderId("forecast")) + ")", selected == null);
        for (String id : WeatherSettings.getProviderIds("forecast")) {
            addRow(group, id, WeatherSettings.getProviderName(id), id.equals(selected));
        }
        setContentView(group);
    }

    private void addRow(RadioGroup group, String providerId, String title, boolean checked) {
        RadioButton row = new RadioButton(this);
        // Ids count up from 1 in the order rows are added. With providers "a" and "b", the rows
        // get 1, 2 and 3.
        row.setId(group.getChildCount() + 1);
        row.setText(title);
        group.addView(row);
        row.setChecked(checked);
        row.setOnClickListener(v -> {
            // Every tap saves and closes, including a tap on the row already checked.
            controller.onForecastProviderSelected(providerId, true);
            setResult(Activity.RESULT_OK);
            finish();
        });
    }
}
