/*
 * Builds the provider rows once, when the controller is constructed. The rows are "Default" under
 * id "" followed by each current-weather provider. refresh() then marks the row whose id equals
 * the chosen provider id. onSelected fires only when a row turns selected, not when it already
 * was. dispose() removes every onSelected listener.
 */
package yo.host.ui.weather.currentsettings;

import java.util.ArrayList;
import java.util.List;

import app.lib.model.weather.core.WeatherSettings;
import rs.lib.mp.event.Signal;
import rs.lib.mp.locale.Localization;
import yo.lib.mp.model.location.LocationInfo;

/**
 * The provider rows of the current-weather settings: "Default" (id "") and each current-weather
 * provider, with the selected one marked.
 */
public class ProviderListController {
    public final Signal<SelectableItem> onSelected = new Signal<>();
    private final LocationInfo forecastInfo;
    private final String selectedProviderId;
    private final List<ListItem> items = new ArrayList<>();

    public ProviderListController(LocationInfo forecastInfo, String selectedProviderId) {
        this.forecastInfo = forecastInfo;
        this.selectedProviderId = selectedProviderId;
        String defaultTitle = Localization.get("Default") + " (" + WeatherSettings.getProviderName(WeatherSettings.getDefaultProviderId("current")) + ")";
        // The default row's id is "" so it matches a chosen id of "". A null chosen id matches no
        // row.
        items.add(new SelectableItem(ItemType.TYPE_PROVIDER, "", defaultTitle));
        for (String id : WeatherSettings.getProviderIds("current")) {
            items.add(new SelectableItem(ItemType.TYPE_PROVIDER, id, WeatherSettings.getProviderName(id)));
        }
    }

    public List<ListItem> getItems() {
        return items;
    }

    /** Marks the row of the selected provider, and tells the listeners. */
    public void refresh() {
        for (ListItem item : items) {
            boolean selected = selectedProviderId != null && selectedProviderId.equals(item.getId());
            // Rows already in the right state are skipped, so a second refresh dispatches nothing.
            if (item.isSelected() == selected) continue;
            item.setSelected(selected);
            // The cast holds because the constructor only adds SelectableItem rows.
            if (selected) onSelected.dispatch((SelectableItem) item);
        }
    }

    public LocationInfo getForecastInfo() {
        return forecastInfo;
    }

    public void dispose() {
        onSelected.removeAll();
    }
}
