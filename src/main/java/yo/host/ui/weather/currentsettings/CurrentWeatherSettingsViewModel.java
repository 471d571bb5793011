/*
 * A view model for a weather settings screen that lists current-weather providers and, when
 * allowed, weather stations for either the home location or a location passed in by id.
 * onViewCreated must run first: it reads the arguments, picks the location in weatherSettings,
 * then builds the provider list and optionally the station list, and both feed the single
 * observable items list the view renders. Clicks and selections flow through onItemClick and
 * onItemSelected into weatherSettings, while onBackPressed and the dialog actions decide whether
 * to save, ask about the forecast provider, or close. Results reach the view through the
 * observable title and items and through listener functions, which onCleared drops.
 */
package yo.host.ui.weather.currentsettings;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.lib.model.weather.core.WeatherSettings;

import rs.lib.mp.Config;
import rs.lib.mp.Log2;
import rs.lib.mp.geo.LatLng;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.event.ObservableValue;

import yo.host.HostApp;
import yo.host.model.HostModelState;
import yo.host.ui.landscape.organizer.model.CategoryEvent;
import yo.host.ui.landscape.organizer.model.NavigationRequest;
import yo.host.ui.landscape.organizer.model.StationLoadingStatus;
import yo.host.ui.weather.map.StationsMapViewModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.StationInfo;
import rs.lib.mp.thread.ThreadController;

public final class CurrentWeatherSettingsViewModel extends ViewModel {

   public static final Companion Companion = new Companion(null);

   /**
    * Holds the location being edited and its provider and station choices; the per-location save
    * paths all go through it, while home defaults are also written through WeatherSettings
    * statics.
    */
   private final WeatherSettingsController weatherSettings = new WeatherSettingsController();
   private Function0<Unit> closeListener;
   private Function1<? super ListItem, Unit> itemSelectedListener;
   private Function1<? super NavigationRequest, Unit> headerButtonListener;
   private Function1<? super ListItem, Unit> stationChangedListener;
   private Function1<? super CategoryEvent, Unit> dialogListener;
   private Function1<? super String, Unit> messageListener;
   private Function1<? super CategoryEvent, Unit> confirmDialogListener;
   private Function0<Unit> linkClickListener;
   private Function0<Unit> itemClickListener;
   private final ObservableValue<String> title;
   private ProviderListController providerListController;
   /**
    * One flat list for the whole screen: the provider header and provider rows first, then the
    * station section that handleStationLoadingStatus rebuilds.
    */
   private final ObservableValue<List<ListItem>> items;
   private StationListController stationListController;
   /**
    * Set when a provider row is chosen and cleared by selectStation; onBackPressed reads it to
    * decide whether anything needs saving.
    */
   private boolean providerChanged;
   /**
    * True only when the arguments carry a location id; it switches saving between that location's
    * settings and the stored home defaults.
    */
   private boolean editingExistingLocation;
   private Bundle arguments;
   /**
    * Premium-edition state captured in onViewCreated; hasUnitsChanged compares the live state
    * against it.
    */
   private boolean initialUnitsFlag;
   /**
    * Set once the user accepts the forecast provider for home, so that saveSelection(true) also
    * resets the forecast provider.
    */
   private boolean forecastSelected;
   /**
    * Set by the negative action of the forecast dialog so shouldAskForecast stops asking for the
    * rest of this screen's life.
    */
   private boolean finished;

   /**
    * Title and items stay empty until onViewCreated fills them.
    */
   public CurrentWeatherSettingsViewModel() {
      this.title = new ObservableValue<>("");
      this.items = new ObservableValue<>(CollectionsKt.emptyList());
   }

   private final void setFinished() {
      this.finished = true;
   }

   /**
    * Closes only when trySaveProvider saved; when it returns false a prompt was shown instead and
    * the screen stays open.
    */
   private final void closeIfReady() {
      if (this.trySaveProvider()) {
         Function0<Unit> listener = this.closeListener;
         if (listener != null) {
            listener.invoke();
         }
      }
   }

   /**
    * When editing an existing location, a provider choice is reported to weatherSettings with no
    * provider id and no station, so it does not stay bound to an earlier station.
    */
   private final void onProviderSelected(ListItem item) {
      Log2.i("CurrentWeatherSettingsViewModel", "onProviderSelected: " + item);
      this.providerChanged = true;
      if (this.editingExistingLocation) {
         this.weatherSettings.onStationSelected((String)null, (StationInfo)null, true);
      }

      this.validateSelection();
   }

   /**
    * onItemClick already routes premium-only stations away for non-premium users, so reaching one
    * here fails the check. A station whose id is empty is passed on with a null provider id; any
    * other station passes its own provider id and station info.
    */
   private final void onStationSelected(WeatherStation item) {
      Log2.i("CurrentWeatherSettingsViewModel", "onStationSelected: " + item);
      HostModelState state = HostApp.getInstance().getModel().getServerState();
      boolean allowed;
      if (item.isPremiumOnly() && !state.isPremiumEdition()) {
         allowed = false;
      } else {
         allowed = true;
      }

      if (!allowed) {
         throw new IllegalStateException("Check failed.");
      } else {
         String providerId;
         if (Intrinsics.areEqual("", item.getId())) {
            providerId = null;
         } else {
            providerId = item.getProviderId();
         }

         StationInfo stationInfo = item.getStationInfo();
         this.weatherSettings.onStationSelected(providerId, stationInfo, false);
         this.validateSelection();
      }
   }

   /**
    * Clears the first selected row and then selects the station row with the same id, notifying
    * the item-selected listener for each so the view can redraw both rows. Only the first selected
    * row is cleared, which relies on validateSelection's at-most-one rule.
    */
   private final void updateSelection(WeatherStation item) {
      List<ListItem> list = this.items.get();

      ListItem selectedItem = null;
      for (ListItem listItem : list) {
         if (listItem.isSelected()) {
            selectedItem = listItem;
            break;
         }
      }

      if (selectedItem != null) {
         selectedItem.setSelected(false);
         Function1<ListItem, Unit> listener = this.getItemSelectedListener();
         if (listener != null) {
            listener.invoke(selectedItem);
         }
      }

      ListItem stationItem = null;
      for (ListItem listItem : list) {
         if (listItem instanceof WeatherStation && Intrinsics.areEqual(((WeatherStation)listItem).getId(), item.getId())) {
            stationItem = listItem;
            break;
         }
      }

      if (stationItem != null) {
         stationItem.setSelected(true);
         Function1<ListItem, Unit> listener = this.getItemSelectedListener();
         if (listener != null) {
            listener.invoke(stationItem);
         }
      }

   }

   /**
    * A station now stands for the choice, so the provider-change flag is cleared before the row's
    * position is looked up by id and fed to onItemSelected, which stores the station in
    * weatherSettings.
    */
   private final void selectStation(WeatherStation weatherStation) {
      this.providerChanged = false;
      this.updateSelection(weatherStation);

      int itemPosition = -1;
      int index = 0;
      for (ListItem it : this.items.get()) {
         if (it instanceof WeatherStation && Intrinsics.areEqual(((WeatherStation)it).getId(), weatherStation.getId())) {
            itemPosition = index;
            break;
         }
         index++;
      }

      this.onItemSelected(itemPosition);
   }

   /**
    * The positive action switches the forecast provider too, the neutral action keeps only the
    * current provider and tries to close, and the negative action only marks the dialog as
    * finished. Without a dialog listener nothing is shown.
    */
   private final void showForecastPermissionDialog() {
      String message = Localization.format("Receive Weather Forecast from \"{0}\" as well?", new String[]{WeatherSettings.getProviderName("foreca")});
      CategoryEvent event = new CategoryEvent();
      event.message = message;
      event.positiveAction = () -> {
         CurrentWeatherSettingsViewModel.this.useForecastProvider();
         return Unit.INSTANCE;
      };
      event.neutralAction = () -> {
         CurrentWeatherSettingsViewModel.this.closeIfReady();
         return Unit.INSTANCE;
      };
      event.negativeAction = () -> {
         CurrentWeatherSettingsViewModel.this.setFinished();
         return Unit.INSTANCE;
      };
      Function1<CategoryEvent, Unit> listener = this.getDialogListener();
      if (listener != null) {
         listener.invoke(event);
      }

   }

   /**
    * The location name falls back to an empty string when there is no current info or it has no
    * name.
    */
   private final void showUseProviderPrompt() {
      String providerName = this.getCurrentProviderName();
      LocationInfo info = this.weatherSettings.getCurrentInfo();
      String locationName = "";
      if (info != null) {
         String name = info.getName();
         if (name != null) {
            locationName = name;
         }
      }

      String message = Localization.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, locationName);
      Function1<? super String, Unit> listener = this.messageListener;
      if (listener != null) {
         listener.invoke(message);
      }

   }

   /**
    * With resetStationId true the current provider, and the forecast provider if it was chosen
    * here, are reset in weatherSettings first; in both cases the selected provider id becomes the
    * stored current default, null when no provider row is selected or its id is empty.
    */
   private final void saveSelection(boolean resetStationId) {
      String currentProviderId = this.getSelectedProviderId();
      if (resetStationId) {
         this.weatherSettings.resetProvider("current");
         if (this.forecastSelected) {
            this.weatherSettings.resetProvider("forecast");
         }
      }

      WeatherSettings.setStoredProviderId("current", currentProviderId);
   }

   /**
    * When weatherSettings already holds a current provider id, the use-provider prompt is shown
    * and false keeps the caller from closing; otherwise the selection is stored without a reset
    * and true lets the caller close.
    */
   private final boolean trySaveProvider() {
      if (this.weatherSettings.getProviderId("current") != null) {
         this.showUseProviderPrompt();
         return false;
      }

      this.saveSelection(false);
      return true;
   }

   /**
    * The second argument is true when no station row is selected.
    */
   private final void saveSelectedLocation() {
      String currentProviderId = this.getSelectedProviderId();
      this.weatherSettings.onCurrentProviderSelected(currentProviderId, !this.hasSelectedStation(), true);
   }

   /**
    * Compares the flag captured in onViewCreated with the live premium-edition state.
    */
   private final boolean hasUnitsChanged() {
      return this.initialUnitsFlag != HostApp.getInstance().getModel().getServerState().isPremiumEdition();
   }

   /**
    * Builds the station section header, titled like "<location name> - Weather stations", with a
    * "Map" action; it needs current info and fails without it.
    */
   private final ListItem createAllStationsItem() {
      LocationInfo info = this.weatherSettings.getCurrentInfo();
      if (info == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         String name = info.getName();
         String title = name + " - " + Localization.localize("Weather stations");
         HeaderItem header = new HeaderItem(title, "s");
         header.setActionEnabled(true);
         header.setActionText(Localization.localize("Map"));
         return header;
      }
   }

   /**
    * Defaults to true when there are no arguments or the key is absent; onCleared uses the same
    * check to know whether a station controller was created.
    */
   private final boolean isStationSettingsAllowed() {
      Bundle args = this.arguments;
      return args != null ? args.getBoolean("allow_station_settings", true) : true;
   }

   /**
    * Falls back to the default current provider when no provider row is selected, and to an empty
    * string when no name is found.
    */
   private final String getCurrentProviderName() {
      String providerId = this.getSelectedProviderId();
      if (providerId == null) {
         providerId = WeatherSettings.getDefaultProviderId("current");
      }

      String providerName = WeatherSettings.getProviderName(providerId);
      return providerName != null ? providerName : "";
   }

   /**
    * Takes the first selected provider row; a row whose id is empty yields null, the same as no
    * selection.
    */
   private final String getSelectedProviderId() {
      ListItem selectedProvider = null;
      for (ListItem it : this.items.get()) {
         if (it.isSelected() && it.getType() == ItemType.TYPE_PROVIDER) {
            selectedProvider = it;
            break;
         }
      }

      if (selectedProvider == null) {
         return null;
      }

      SelectableItem provider = (SelectableItem)selectedProvider;
      if (Intrinsics.areEqual(provider.getId(), "")) {
         return null;
      }

      return provider.getId();
   }

   /**
    * Asks only while not finished, when the selected provider is "foreca" or "foreca-nowcasting"
    * and the forecast provider is not already "foreca". For an existing location the location's
    * own forecast provider is checked, for home the stored default; for example editing a location
    * with "foreca-nowcasting" selected and another forecast provider gives true.
    */
   private final boolean shouldAskForecast() {
      if (this.finished) {
         return false;
      } else {
         String selectedProviderId = this.getSelectedProviderId();
         if (this.editingExistingLocation) {
            // Java groups this as (neither foreca id selected) OR (forecast already foreca).
            if (!Intrinsics.areEqual("foreca", selectedProviderId) && !Intrinsics.areEqual("foreca-nowcasting", selectedProviderId) || Intrinsics.areEqual("foreca", this.weatherSettings.getProviderId("forecast"))) {
               return false;
            }

            return true;
         } else {
            if (!Intrinsics.areEqual("foreca", selectedProviderId) && !Intrinsics.areEqual("foreca-nowcasting", selectedProviderId)) {
               return false;
            }

            if (Intrinsics.areEqual("foreca", WeatherSettings.getStoredProviderId("forecast"))) {
               return false;
            }

            return true;
         }
      }
   }

   private final boolean hasSelectedStation() {
      for (ListItem it : this.items.get()) {
         if (it.getType() == ItemType.TYPE_STATION && it.isSelected()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Works on a mutable copy and publishes it once at the end; the main-thread assertion keeps
    * list changes on the thread the view observes. The ERROR and loaded branches only remove the
    * loading row, so they rely on a preceding PROGRESS status having cleared the old station
    * section.
    */
   private final void handleStationLoadingStatus(StationLoadingStatus status) {
      ThreadController.assertMainThread();
      Log2.i("CurrentWeatherSettingsViewModel", "handleStationLoadingStatus: " + status);
      List<ListItem> list = CollectionsKt.toMutableList(this.items.get());
      if (status == StationLoadingStatus.PROGRESS) {
         // drop the previous loading placeholder and the previous station section
         final ListItem providerHeader = list.isEmpty() ? null : list.get(0);
         CollectionsKt.removeAll(list, (Function1<ListItem, Boolean>) it -> it.getType() == ItemType.TYPE_LOADING
               || it.getType() == ItemType.TYPE_STATION
               || it.getType() == ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION
               || it instanceof ErrorItem
               || (it instanceof HeaderItem && it != providerHeader));
         list.add(new ListItem(ItemType.TYPE_LOADING));
      } else if (status == StationLoadingStatus.ERROR) {
         CollectionsKt.removeAll(list, (Function1<ListItem, Boolean>) it -> it.getType() == ItemType.TYPE_LOADING);
         // On error the stations already loaded are shown again, followed by the add-station row
         // and a retry row.
         List<WeatherStation> stations = this.stationListController.getStations();
         if (stations == null) {
            throw new IllegalStateException("Required value was null.");
         }

         if (!stations.isEmpty()) {
            list.add(this.createAllStationsItem());
         }

         list.addAll(stations);
         String text = Localization.localize("Add your weather station");
         list.add(new ListItem(ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, (String)null, text));
         String retryText = Localization.localize("Retry");
         String errorText = Localization.localize("Error");
         list.add(new ErrorItem(retryText, errorText));
      } else {
         // Loaded with no stations: only the add-station row replaces the loading row, with no
         // header; with stations the header, the stations and the add-station row are appended.
         List<WeatherStation> stations = this.stationListController.getStations();
         if (stations == null) {
            throw new IllegalStateException("Required value was null.");
         }

         if (stations.isEmpty()) {
            CollectionsKt.removeAll(list, (Function1<ListItem, Boolean>) it -> it.getType() == ItemType.TYPE_LOADING);
            String text = Localization.localize("Add your weather station");
            list.add(new ListItem(ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, (String)null, text));
         } else {
            list.add(this.createAllStationsItem());
            List<WeatherStation> loadedStations = this.stationListController.getStations();
            if (loadedStations == null) {
               throw new IllegalStateException("Required value was null.");
            }

            CollectionsKt.removeAll(list, (Function1<ListItem, Boolean>) it -> it.getType() == ItemType.TYPE_LOADING);
            list.addAll(loadedStations);
            String text = Localization.localize("Add your weather station");
            list.add(new ListItem(ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, (String)null, text));
         }
      }

      this.items.set(list);
   }

   /**
    * Needs both forecast and current info. The preselected provider comes from the stored home
    * default, or from the location's own current provider when editing, and a null id becomes an
    * empty string, which getSelectedProviderId treats like no provider.
    */
   private final void setupProviderList() {
      LocationInfo forecastInfo = this.weatherSettings.getForecastInfo();
      if (forecastInfo == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         LocationInfo info = this.weatherSettings.getCurrentInfo();
         if (info == null) {
            throw new IllegalStateException("Required value was null.");
         } else {
            String currentProviderId = WeatherSettings.getStoredProviderId("current");
            if (this.editingExistingLocation) {
               currentProviderId = info.getProviderId("current");
            }

            String providerId;
            if (currentProviderId != null) {
               providerId = currentProviderId;
            } else {
               providerId = "";
            }

            // a location bound to a station has no provider preselected
            String selectedProviderId;
            if (info.getStationInfo() != null) {
               selectedProviderId = null;
            } else {
               selectedProviderId = providerId;
            }

            ProviderListController controller = new ProviderListController(forecastInfo, selectedProviderId);
            this.providerListController = controller;
            // Provider selections made inside the controller are forwarded to the item-selected
            // listener; a null item fails the check.
            controller.onSelected.add((Function1<SelectableItem, Unit>) it -> {
               if (it == null) {
                  throw new IllegalStateException("Required value was null.");
               }

               Function1<ListItem, Unit> listener = CurrentWeatherSettingsViewModel.this.getItemSelectedListener();
               if (listener != null) {
                  listener.invoke(it);
               }

               return Unit.INSTANCE;
            });
            // The provider header and rows form the start of items; the station section is
            // appended later by handleStationLoadingStatus.
            List<ListItem> list = new ArrayList<>();
            String headerTitle = Localization.localize("Weather service");
            list.add(new HeaderItem(headerTitle, "p"));
            list.addAll(this.providerListController.getItems());
            this.items.set(list);
            this.providerListController.refresh();
         }
      }
   }

   /**
    * The controller is built from a bundle describing the current weatherSettings, and each
    * callback is wired before load so no early status is missed.
    */
   private final void setupStationList() {
      Bundle bundle = this.weatherSettings.createBundle();
      StationListController controller = new StationListController(bundle);
      this.stationListController = controller;

      controller.setStatusListener((Function1<StationLoadingStatus, Unit>) status -> {
         CurrentWeatherSettingsViewModel.this.handleStationLoadingStatus(status);
         return Unit.INSTANCE;
      });
      this.stationListController.setStationSelectedListener((Function1<SelectableItem, Unit>) it -> {
         Function1<ListItem, Unit> listener = CurrentWeatherSettingsViewModel.this.getItemSelectedListener();
         if (listener != null) {
            listener.invoke(it);
         }

         return Unit.INSTANCE;
      });
      this.stationListController.setChangedListener(() -> {
         // Sets items to its own current list, the same step refreshUnitsIfChanged takes after a
         // units change.
         CurrentWeatherSettingsViewModel.this.getItems().set(CurrentWeatherSettingsViewModel.this.getItems().get());
         return Unit.INSTANCE;
      });
      this.stationListController.load();
   }

   /**
    * For an existing location the forecast provider is set on the location, the selection saved
    * and the screen closed without the use-provider prompt. For home the forecast default is
    * stored first, then the current provider goes through trySaveProvider, which may prompt
    * instead of closing.
    */
   private final void useForecastProvider() {
      if (this.editingExistingLocation) {
         this.weatherSettings.onForecastProviderSelected("foreca", true);
         this.saveSelectedLocation();
         Function0<Unit> listener = this.closeListener;
         if (listener != null) {
            listener.invoke();
         }

      } else {
         this.forecastSelected = true;
         WeatherSettings.setStoredProviderId("forecast", "foreca");
         if (this.trySaveProvider()) {
            Function0<Unit> listener = this.closeListener;
            if (listener != null) {
               listener.invoke();
            }
         }

      }
   }

   /**
    * The request code 11 and the location's server id go with the map request; onActivityResult
    * handles the same code. Without current info nothing is sent.
    */
   public final void onHeaderButtonClick() {
      Log2.i("CurrentWeatherSettingsViewModel", "onHeaderButtonClick");
      LatLng geoLocation = this.weatherSettings.getGeoLocation();
      LocationInfo info = this.weatherSettings.getCurrentInfo();
      if (info != null) {
         Bundle args = StationsMapViewModel.Companion.createArguments(geoLocation.getLatitude(), geoLocation.getLongitude(), info.getServerId());
         NavigationRequest event = new NavigationRequest(11, args);
         Function1<? super NavigationRequest, Unit> listener = this.headerButtonListener;
         if (listener != null) {
            listener.invoke(event);
         }
      }

   }

   /**
    * Only station rows are expected here. Premium-only stations for non-premium users go to
    * itemClickListener, private stations first ask for confirmation and are selected only on its
    * positive action, and the rest are selected at once.
    */
   public final void onItemClick(int position) {
      Log2.i("CurrentWeatherSettingsViewModel", "onItemClick: " + position);
      ListItem item = this.items.get().get(position);
      if (!(item instanceof WeatherStation)) {
         throw new IllegalStateException("Check failed.");
      } else {
         HostModelState state = HostApp.getInstance().getModel().getServerState();
         final WeatherStation station = (WeatherStation)item;
         if (station.isPremiumOnly() && !state.isPremiumEdition()) {
            Function0<Unit> listener = this.itemClickListener;
            if (listener != null) {
               listener.invoke();
            }

         } else {
            StationInfo info = station.getStationInfo();
            if (info != null && info.isPrivate()) {
               CategoryEvent event = new CategoryEvent();
               event.message = CurrentWeatherSettingsViewModel.Companion.buildStationConfirmMessage(info);
               event.positiveAction = () -> {
                  CurrentWeatherSettingsViewModel.this.selectStation(station);
                  return Unit.INSTANCE;
               };
               Function1<CategoryEvent, Unit> listener = this.getConfirmDialogListener();
               if (listener != null) {
                  listener.invoke(event);
               }
            } else {
               this.selectStation(station);
            }
         }
      }
   }

   public final void onLinkClick() {
      Log2.i("CurrentWeatherSettingsViewModel", "onLinkClick");
      Function0<Unit> listener = this.linkClickListener;
      if (listener != null) {
         listener.invoke();
      }

   }

   /**
    * Saves with a reset of the location's providers, unlike onNegativeClick, and then closes.
    */
   public final void onPositiveClick() {
      this.saveSelection(true);
      Function0<Unit> listener = this.closeListener;
      if (listener != null) {
         listener.invoke();
      }

   }

   /**
    * Saves the selected provider as the stored default without any reset, then closes.
    */
   public final void onNegativeClick() {
      this.saveSelection(false);
      Function0<Unit> listener = this.closeListener;
      if (listener != null) {
         listener.invoke();
      }

   }

   /**
    * Needs setupStationList to have run, which only happens when station settings are allowed.
    */
   public final void refreshStations() {
      this.stationListController.load();
   }

   /**
    * Rows other than providers and stations are ignored.
    */
   public final void onItemSelected(int position) {
      ListItem item = this.items.get().get(position);
      if (item.getType() == ItemType.TYPE_PROVIDER) {
         this.onProviderSelected(item);
      } else if (item.getType() == ItemType.TYPE_STATION) {
         this.onStationSelected((WeatherStation)item);
      }

   }

   public final void removeStation(WeatherStation item) {
      this.stationListController.remove(item);
   }

   /**
    * Updating the captured flag makes this act once per premium-state change; re-setting items
    * lets rows that depend on it be drawn again.
    */
   public final void refreshUnitsIfChanged() {
      if (this.hasUnitsChanged()) {
         HostModelState state = HostApp.getInstance().getModel().getServerState();
         this.initialUnitsFlag = state.isPremiumEdition();
         this.items.set(this.items.get());
      }

   }

   public final void setCloseListener(Function0<Unit> closeListener) {
      this.closeListener = closeListener;
   }

   public final void setItemSelectedListener(Function1<? super ListItem, Unit> itemSelectedListener) {
      this.itemSelectedListener = itemSelectedListener;
   }

   public final void setHeaderButtonListener(Function1<? super NavigationRequest, Unit> headerButtonListener) {
      this.headerButtonListener = headerButtonListener;
   }

   public final void setStationChangedListener(Function1<? super ListItem, Unit> stationChangedListener) {
      this.stationChangedListener = stationChangedListener;
   }

   public final void setDialogListener(Function1<? super CategoryEvent, Unit> dialogListener) {
      this.dialogListener = dialogListener;
   }

   public final void setMessageListener(Function1<? super String, Unit> messageListener) {
      this.messageListener = messageListener;
   }

   public final void setConfirmDialogListener(Function1<? super CategoryEvent, Unit> confirmDialogListener) {
      this.confirmDialogListener = confirmDialogListener;
   }

   public final void setLinkClickListener(Function0<Unit> linkClickListener) {
      this.linkClickListener = linkClickListener;
   }

   public final void setItemClickListener(Function0<Unit> itemClickListener) {
      this.itemClickListener = itemClickListener;
   }

   public final ObservableValue<String> getTitle() {
      return this.title;
   }

   /**
    * Called after each provider or station selection has been recorded in weatherSettings.
    */
   public final void validateSelection() {
      // debug-only check: at most one item may be selected
      if (Config.debug) {
         List<ListItem> selectedItems = new ArrayList<>();
         for (ListItem item : this.items.get()) {
            if (item.isSelected()) {
               selectedItems.add(item);
            }
         }

         if (selectedItems.size() >= 2) {
            throw new IllegalStateException("Check failed.");
         }
      }

   }

   public final ObservableValue<List<ListItem>> getItems() {
      return this.items;
   }

   /**
    * The stored listener accepts ListItem or a supertype, so this cast only drops the wildcard.
    */
   @SuppressWarnings("unchecked")
   public final Function1<ListItem, Unit> getItemSelectedListener() {
      return (Function1<ListItem, Unit>) this.itemSelectedListener;
   }

   @SuppressWarnings("unchecked")
   public final Function1<CategoryEvent, Unit> getDialogListener() {
      return (Function1<CategoryEvent, Unit>) this.dialogListener;
   }

   @SuppressWarnings("unchecked")
   public final Function1<CategoryEvent, Unit> getConfirmDialogListener() {
      return (Function1<CategoryEvent, Unit>) this.confirmDialogListener;
   }

   /**
    * Listeners are nulled so no callback reaches the view after clearing. The provider controller
    * is created in every onViewCreated, but the station controller only when station settings are
    * allowed, hence the check.
    */
   @Override
   protected void onCleared() {
      this.items.dispose();
      this.title.dispose();
      this.itemSelectedListener = null;
      this.closeListener = null;
      this.dialogListener = null;
      this.messageListener = null;
      this.linkClickListener = null;
      this.headerButtonListener = null;
      this.stationChangedListener = null;
      this.itemClickListener = null;
      this.confirmDialogListener = null;
      this.providerListController.dispose();
      if (this.isStationSettingsAllowed()) {
         this.stationListController.dispose();
      }

   }

   public final void onViewCreated(Bundle arguments) {
      // Stored first because isStationSettingsAllowed reads these arguments.
      this.arguments = arguments;
      HostModelState state = HostApp.getInstance().getModel().getServerState();
      this.initialUnitsFlag = state.isPremiumEdition();
      String locationId = null;
      if (arguments != null) {
         locationId = arguments.getString("extra_location_id", (String)null);
      }

      // No location id means the home location; otherwise the title gains the location's name, as
      // in "Current weather - <name>", and the location must have current info.
      if (locationId == null) {
         this.weatherSettings.selectHome();
         this.title.set(Localization.localize("Current weather"));
      } else {
         this.editingExistingLocation = true;
         this.weatherSettings.setLocationId(locationId);
         LocationInfo info = this.weatherSettings.getCurrentInfo();
         if (info == null) {
            throw new IllegalStateException("Required value was null.");
         }

         this.title.set(Localization.localize("Current weather") + " - " + info.getName());
      }

      this.setupProviderList();
      if (this.isStationSettingsAllowed()) {
         this.setupStationList();
      }

   }

   /**
    * Handles the result of the map request sent by onHeaderButtonClick with code 11. The returned
    * "station_id" is matched against the loaded stations; no data or no match leaves the selection
    * unchanged, and other request codes are ignored.
    */
   public final void onActivityResult(int requestCode, Intent data) {
      switch(requestCode) {
      case 11:
         if (data == null) {
            return;
         }

         String stationId = data.getStringExtra("station_id");
         WeatherStation station = null;
         for (WeatherStation candidate : this.stationListController.getStations()) {
            if (Intrinsics.areEqual(candidate.getId(), stationId)) {
               station = candidate;
               break;
            }
         }

         if (station == null) {
            return;
         }

         this.selectStation(station);
         Function1<? super ListItem, Unit> listener = this.stationChangedListener;
         if (listener != null) {
            listener.invoke(station);
         }

         return;
      }
   }

   /**
    * Returns true when it handled back itself by showing a dialog, prompting or closing, and false
    * to let the default back action run.
    */
   public final boolean onBackPressed() {
      Log2.i("CurrentWeatherSettingsViewModel", "onBackPressed: providerChanged=" + this.providerChanged + ", stationSelected=" + this.hasSelectedStation());
      boolean stationSelected = this.hasSelectedStation();
      // For an existing location nothing changed means false; a provider-only choice that
      // qualifies shows the forecast dialog, and anything else is saved and closed.
      if (this.editingExistingLocation) {
         if (!stationSelected && !this.providerChanged) {
            return false;
         }

         if (!stationSelected && this.shouldAskForecast()) {
            this.showForecastPermissionDialog();
         } else {
            this.saveSelectedLocation();
            Function0<Unit> listener = this.closeListener;
            if (listener != null) {
               listener.invoke();
            }
         }

         return true;
      } else {
         // For home only a provider change without a station matters: for example picking "foreca"
         // while the stored forecast default is not "foreca" shows the dialog. A successful
         // trySaveProvider falls through to false so back proceeds after saving.
         if (this.providerChanged && !stationSelected) {
            if (this.shouldAskForecast()) {
               this.showForecastPermissionDialog();
               return true;
            }

            if (!this.trySaveProvider()) {
               return true;
            }
         }

         return false;
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * The station text is "name address", or just the address when both are equal, an empty
       * string if that address is null. trimIndent drops the blank first and last lines and the
       * shared indentation, so the warning becomes the localized sentence followed by two line
       * breaks before the question.
       */
      public final String buildStationConfirmMessage(StationInfo stationInfo) {
         String text = stationInfo.getName() + " " + stationInfo.getAddress();
         if (Intrinsics.areEqual(stationInfo.getName(), stationInfo.getAddress())) {
            String address = stationInfo.getAddress();
            text = address == null ? "" : address;
         }

         String warning = StringsKt.trimIndent("\n     " + Localization.format("Private Weather Stations may not be reliable.") + "\n\n\n     ");
         return warning + Localization.format("Do you really want to receive the weather from \"{0}\"?", new String[]{text});
      }
   }
}
