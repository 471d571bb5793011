/*
 * Binds each ReportWeatherItem's icon, localized description and selection to a WeatherTypeView
 * tile and forwards taps to one callback. The adapter keeps the list it was given and reads it on
 * every bind, so changes to the items show once the tiles are rebound.
 */
package yo.host.ui.weather.report;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import yo.app.R;
import yo.host.ui.weather.view.WeatherTypeView;

/**
 * The weather tiles of the report dialog; a tap is handed to onItemClick.
 */
public class ReportWeatherAdapter extends RecyclerView.Adapter<ReportWeatherAdapter.Holder> {
    private final List<ReportWeatherItem> items;
    private Function1<? super ReportWeatherItem, Unit> onItemClick;

    public ReportWeatherAdapter(List<ReportWeatherItem> items) {
        this.items = items;
    }

    public void setOnItemClick(Function1<? super ReportWeatherItem, Unit> onItemClick) {
        this.onItemClick = onItemClick;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of report_weather_item must be a WeatherTypeView, or this cast throws
        // ClassCastException.
        WeatherTypeView view = (WeatherTypeView) LayoutInflater.from(parent.getContext()).inflate(R.layout.report_weather_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ReportWeatherItem item = items.get(position);
        holder.view.setIconResId(item.getIcon());
        holder.view.setText(item.getDescription());
        holder.view.setHighLighted(item.isSelected());
        // A new listener is set on each bind, so a recycled tile reports the item it now shows.
        // onItemClick is read at tap time, so a callback set later still applies.
        holder.view.setOnClickListener(v -> {
            if (onItemClick != null) onItemClick.invoke(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final WeatherTypeView view;

        Holder(WeatherTypeView view) {
            super(view);
            this.view = view;
        }
    }
}
