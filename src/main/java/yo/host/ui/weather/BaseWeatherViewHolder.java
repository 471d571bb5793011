/*
 * Base row holder for weather-source lists. bind does nothing here, and subclasses fill the row.
 */
package yo.host.ui.weather;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import yo.app.R;
import yo.host.ui.weather.currentsettings.WeatherSourceItem;

/**
 * A row of a weather-source list: its description text; subclasses draw the rest.
 */
public class BaseWeatherViewHolder extends RecyclerView.ViewHolder {
    public BaseWeatherViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Deliberately empty, so a row type with nothing to bind can use this class as is.
     */
    public void bind(int position, WeatherSourceItem item) {
    }

    public TextView descriptionView() {
        // Looked up on every call. Returns null when the row's layout has no description view.
        return itemView.findViewById(R.id.description);
    }
}
