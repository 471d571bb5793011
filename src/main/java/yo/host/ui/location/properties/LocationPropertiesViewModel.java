/*
 * Backs the location properties screen. onViewCreated reads the location id and home flag from the
 * arguments, resolves the id, and fills the observable values the view listens to: title, home,
 * menu, landscape, season, weather and id sections. User actions arrive through the on* methods.
 * They change the shared LocationModel, refresh the affected observables, and dispatch a one-shot
 * event when the view must act, such as opening an activity, asking a permission, or showing a
 * dialog or toast. _locationId, resolvedLocationId, isHome and selectedSeasonIndex are the state
 * every update reads, so the handlers rely on onViewCreated having run first.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import java.util.Objects;

import app.platform.AndroidPermissions;
import rs.lib.android.system.SystemSettings;

import rs.lib.mp.Config;
import rs.lib.mp.ContextHolder;
import rs.lib.mp.Log2;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.locale.Localization;

import yo.app.PermissionCallback;
import yo.app.R;
import yo.host.HostApp;
import yo.host.LandscapeHost;
import yo.host.LocationPermissions;
import yo.host.ui.landscape.organizer.permission.PermissionApi;
import yo.host.ui.landscape.organizer.permission.PermissionApiImpl;
import yo.host.ui.landscape.organizer.model.CategoryEvent;
import yo.host.ui.landscape.organizer.model.NavigationRequest;
import yo.host.ui.landscape.organizer.model.PermissionRequest;
import yo.host.ui.landscape.organizer.model.ToastMessage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;
import yo.lib.mp.model.location.geo.GeoPoint;
import yo.lib.mp.model.location.season.Seasons;

/**
 * ViewModel for the location properties screen. Screen state goes out through ObservableValue fields and
 * one-shot requests through EventDispatchers. Rename and landscape changes are applied at once,
 * but the season override is written and the location model saved only in done(), on back press.
 */
public final class LocationPropertiesViewModel extends ViewModel {
   /**
    * Request code for the landscape organizer screen. onLandscapeClick and onActivityResult use
    * the literal 12 instead of this constant, so the two must stay equal.
    */
   public static final int RC_LANDSCAPE_ORGANIZER = 12;
   /**
    * Request code for the system location settings screen. It matches the literal 11 that the
    * geo-enable paths pass in their NavigationRequest.
    */
   public static final int RC_LOCATION_SETTINGS = 11;
   public static final Companion Companion = new Companion();
   /**
    * Location id from the arguments, replaced by onGeoLocationDisable. It is the id reported in
    * the result and used to look up the assigned landscape.
    */
   private String _locationId;
   private Bundle args;
   /**
    * Set by any home change: make home, geo on or geo off. done() reports it only while isHome is
    * also true.
    */
   private boolean homeLocationChanged;
   /**
    * Whether the screen edits the home location. It comes from the arguments and is set by
    * onMakeHomeClick. Geo location handling applies only while this is true.
    */
   private boolean isHome;
   /**
    * Set only when a rename actually changes the name. Confirming the same text leaves it false.
    */
   private boolean locationRenamed;
   /**
    * Pending remote manifest load, or null. While it is non-null, no second load is started.
    */
   LandscapeManifestLoadTask manifestLoadTask;
   /**
    * Id that LocationInfos is queried with. It is the model's resolution of _locationId, replaced
    * by the geo location id while geo is in use.
    */
   private String resolvedLocationId;
   private final EventDispatcher<LocationPropertiesResult> onResult;
   private PermissionApi permissionApi;
   private final ObservableValue<String> title;
   private final ObservableValue<HomeSectionState> homeSectionState;
   private final ObservableValue<LocationPropertiesMenuState> menuState;
   private final ObservableValue<String> currentLandscapeName;
   private final ObservableValue<LandscapeSeasonState> overrideSeasonState;
   private final ObservableValue<Boolean> weatherPropertiesVisibility;
   private final ObservableValue<String> locationIdSectionValue;
   private final EventDispatcher<NavigationRequest> onActivityOpen;
   private final EventDispatcher<PermissionRequest> onPermissionRequested;
   private final EventDispatcher<ToastMessage> onShowToast;
   private final EventDispatcher<CategoryEvent> onShowPermissionBlockedDialog;
   private final EventDispatcher<String> onShowRenamedDialogWithValue;
   private final EventDispatcher<Integer> onShowSeasonListDialog;
   private final EventDispatcher<String> onShowSeasonOverrideConfirmationDialog;
   private final Context context;
   /**
    * Index into Seasons.ids of the chosen override season, or -1 for none.
    */
   private int selectedSeasonIndex;

   /**
    * Every observable starts empty or at a default state until onViewCreated fills it. The context
    * comes from ContextHolder, not from a constructor argument.
    */
   public LocationPropertiesViewModel() {
      this.onResult = new EventDispatcher<>();
      this.permissionApi = new PermissionApiImpl();
      this.title = new ObservableValue<>("");
      this.homeSectionState = new ObservableValue<>(new HomeSectionState());
      this.menuState = new ObservableValue<>(new LocationPropertiesMenuState());
      this.currentLandscapeName = new ObservableValue<>("");
      this.overrideSeasonState = new ObservableValue<>(new LandscapeSeasonState());
      this.weatherPropertiesVisibility = new ObservableValue<>(false);
      this.locationIdSectionValue = new ObservableValue<>((String)null);
      this.onActivityOpen = new EventDispatcher<>();
      this.onPermissionRequested = new EventDispatcher<>();
      this.onShowToast = new EventDispatcher<>();
      this.onShowPermissionBlockedDialog = new EventDispatcher<>();
      this.onShowRenamedDialogWithValue = new EventDispatcher<>();
      this.onShowSeasonListDialog = new EventDispatcher<>();
      this.onShowSeasonOverrideConfirmationDialog = new EventDispatcher<>();
      this.context = ContextHolder.getContext();
      this.selectedSeasonIndex = -1;
   }

   /**
    * Writes the season override to the object the screen edits: the geo point while geo is in use
    * for home, otherwise the city info. A null id clears the override. Saving and notifying come
    * after the write so that listeners see the new season, and only then is the result dispatched.
    */
   private final void done() {
      String seasonId;
      // For example, the switch can be on with index -1 when the season list was confirmed but
      // nothing picked. That gives null, the same as switch off.
      if (this.overrideSeasonState.getValue().isEnabled() && this.selectedSeasonIndex >= 0) {
         seasonId = Seasons.ids.get(this.selectedSeasonIndex);
      } else {
         seasonId = null;
      }

      if (this.isGeoLocation()) {
         GeoPoint geoPoint = this.getLocationManager().getGeoPoint();
         geoPoint.setSeasonId(seasonId);
         geoPoint.apply();
      } else {
         LocationInfo cityInfo = this.getCityInfo();
         cityInfo.setSeasonId(seasonId);
         cityInfo.apply();
      }

      LocationModel locationManager = this.getLocationManager();
      locationManager.save();
      locationManager.notifyChanged();
      LocationPropertiesResult result = new LocationPropertiesResult();
      // homeLocationChanged alone is not reported. The screen must also be on the home location.
      result.setHomeLocationChanged(this.homeLocationChanged & this.isHome);
      result.setLocationId(this._locationId);
      result.setLocationRenamed(this.locationRenamed);
      this.onResult.dispatch(result);
   }

   /**
    * Resolves the current location's id to its city id through the model and returns that city's
    * info. Throws IllegalStateException when the model finds no city. The landscape change, the
    * rename prefill and the non-geo season all go through this.
    */
   private final LocationInfo getCityInfo() {
      LocationModel locationManager = this.getLocationManager();
      LocationInfo locationInfo = this.getLocationInfo();
      String cityId = locationManager.resolveCityId(locationInfo.getId());
      if (cityId != null) {
         return LocationInfos.get(cityId);
      } else {
         throw new IllegalStateException("Required value was null.");
      }
   }

   /**
    * Fetched from the host app's holder on every call, so no model reference is kept in a field.
    */
   private final LocationModel getLocationManager() {
      return HostApp.getInstance().getLocationsHolder().get();
   }

   /**
    * Geo location applies only on the home screen, and only while the model has geo enabled.
    */
   private final boolean isGeoLocation() {
      return this.isHome && this.getLocationManager().isGeoEnabled();
   }

   /**
    * Shows whatever name is known now. If that name is empty and the landscape is remote, it
    * starts a manifest load whose finish calls updateLandscapeName again.
    */
   private final void loadLandscapeName() {
      this.updateLandscapeName();
      LandscapeHost landscapeHost = HostApp.getInstance().getLandscapeHost();
      String landscapeId = landscapeHost.getLandscapeIdForLocation(this._locationId);
      String landscapeName = this.currentLandscapeName.getValue();
      boolean isNameEmpty = true;
      if (landscapeName.length() != 0) {
         isNameEmpty = false;
      }

      // The name is only known once the remote manifest is loaded
      if (isNameEmpty && LandscapeInfo.Companion.isRemote(landscapeId) && this.manifestLoadTask == null) {
         this.loadLandscapeManifest(landscapeId);
      }

   }

   /**
    * Turns geo off and makes the geo location id the fixed home when one exists, so home stays at
    * the last current location; otherwise the existing fixed home is kept. Geo is disabled before
    * the null check, so the IllegalStateException thrown when neither id exists still leaves geo
    * off. The screen then moves to that id and refreshes the title, home and weather sections.
    */
   private final void onGeoLocationDisable() {
      Log2.i("LocationPropertiesViewModel", "onGeoLocationDisable");
      String fixedHomeId = this.getLocationManager().getFixedHomeId();
      String geoLocationId = this.getLocationManager().getGeoLocationId();
      String locationId = fixedHomeId;
      if (geoLocationId != null) {
         this.getLocationManager().setFixedHomeId(geoLocationId);
         locationId = geoLocationId;
      }

      this.getLocationManager().setGeoEnabled(false);
      if (locationId != null) {
         this._locationId = locationId;
         this.updateResolvedLocationId();
         this.updateTitle();
         this.updateHomeSection();
         this.updateWeatherSection();
         this.homeLocationChanged = true;
      } else {
         throw new IllegalStateException("Required value was null.");
      }
   }

   /**
    * Has three outcomes. If the location service is off, it resets the switch and asks to open
    * settings. If fine location is neither granted nor permanently denied, it requests the
    * permission, with a callback that retries on grant or resets the switch otherwise. In every
    * other case it enables geo and refreshes each section that depends on the resolved location. A
    * permanently denied permission therefore reaches the enabling branch;
    * onUseCurrentLocationChange filters that case out before calling.
    */
   private final void onGeoLocationEnable() {
      Log2.i("LocationPropertiesViewModel", "onGeoLocationEnable");
      if (!SystemSettings.isLocationServiceEnabled(this.context)) {
         ObservableValue<HomeSectionState> homeSectionState = this.homeSectionState;
         HomeSectionState state = homeSectionState.getValue();
         state.setUsingCurrentLocation(false);
         homeSectionState.setValue(state);
         this.onActivityOpen.dispatch(new NavigationRequest(11, (Bundle)null, 2, null));
      } else if (!this.permissionApi.isPermanentlyDenied("android.permission.ACCESS_FINE_LOCATION") && !this.permissionApi.isGranted("android.permission.ACCESS_FINE_LOCATION")) {
         String[] permissions = LocationPermissions.get();
         PermissionRequest request = new PermissionRequest(permissions);
         request.callback = new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
               boolean isEmpty;
               if (grantResults.length != 0) {
                  isEmpty = false;
               } else {
                  isEmpty = true;
               }

               // Index 0 holds the first requested permission, and 0 is
               // PackageManager.PERMISSION_GRANTED. An empty array counts as denied.
               if (isEmpty ^ true && grantResults[0] == 0) {
                  // Re-entering runs the service and permission checks again before geo is
                  // enabled.
                  LocationPropertiesViewModel.this.onGeoLocationEnable();
               } else {
                  ObservableValue<HomeSectionState> homeSectionState = LocationPropertiesViewModel.this.getHomeSectionState();
                  HomeSectionState state = LocationPropertiesViewModel.this.getHomeSectionState().getValue();
                  state.setUsingCurrentLocation(false);
                  homeSectionState.setValue(state);
               }

            }
         };
         this.onPermissionRequested.dispatch(request);
      } else {
         // Geo must be on before updateResolvedLocationId runs, because isGeoLocation decides
         // whether the geo location id replaces the resolved id.
         this.getLocationManager().setGeoEnabled(true);
         this.homeLocationChanged = true;
         this.updateResolvedLocationId();
         this.updateTitle();
         this.updateHomeSection();
         this.loadLandscapeName();
         this.updateSelectedSeasonIndex();
         this.updateSeasonSection();
         this.updateWeatherSection();
         // getLocationInfo now looks up the geo location, so the toast names the current place.
         String message = Localization.translate("Current Location") + ": " + this.getLocationInfo().getDisplayName();
         this.onShowToast.dispatch(new ToastMessage(message, false));
      }

   }

   /**
    * Applies the landscape picked in the organizer to the city info, then refreshes the name,
    * which may start a manifest load for a remote landscape. A missing extra changes nothing.
    */
   private final void onLandscapeOrganizerResult(Intent intent) {
      String landscapeId = intent.getStringExtra("selectedLandscapeId");
      if (landscapeId != null) {
         LocationInfo cityInfo = this.getCityInfo();
         cityInfo.setLandscapeId(landscapeId);
         cityInfo.apply();
         this.loadLandscapeName();
      }
   }

   /**
    * Builds a fresh state instead of editing the current one. The near-me icon needs geo in use
    * and fine location granted; the switch shows on only if the location service is also enabled.
    * For example, with geo enabled, permission granted and the service off, the icon is near-me
    * but the switch is off.
    */
   private final void updateHomeSection() {
      boolean isHome = this.isHome;
      if (isHome) {
         HomeSectionState state = new HomeSectionState();
         state.setVisible(true);
         state.setIconResId(R.drawable.ic_home_grey600_24dp);
         boolean hasPermission = AndroidPermissions.hasPermission(this.context, "android.permission.ACCESS_FINE_LOCATION");
         if (this.isGeoLocation() && hasPermission) {
            state.setIconResId(R.drawable.ic_near_me_grey_24dp);
         }

         boolean canUseGeoLocation = this.isGeoLocation() && hasPermission;
         boolean usingCurrentLocation = false;
         if (canUseGeoLocation) {
            if (SystemSettings.isLocationServiceEnabled(this.context)) {
               usingCurrentLocation = true;
            }
         }

         state.setUsingCurrentLocation(usingCurrentLocation);
         state.setName(this.getLocationInfo().getDisplayName());
         this.homeSectionState.setValue(state);
      } else {
         this.homeSectionState.setValue(HomeSectionState.Companion.makeInvisibleState());
      }

   }

   /**
    * The name comes from the landscape's manifest and is translated. With no info, or no manifest
    * loaded yet, the name stays empty, which loadLandscapeName takes as the cue to load a remote
    * manifest. A manifest with a null name falls back to the empty string before translation.
    */
   final void updateLandscapeName() {
      LandscapeHost landscapeHost = HostApp.getInstance().getLandscapeHost();
      String landscapeId = landscapeHost.getLandscapeIdForLocation(this._locationId);
      LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
      String landscapeName = "";
      if (info != null && info.hasManifest) {
         String manifestName = info.getManifest().getName();
         if (manifestName != null) {
            landscapeName = manifestName;
         }

         landscapeName = Localization.translate(landscapeName);
      }

      this.currentLandscapeName.setValue(landscapeName);
   }

   /**
    * The raw resolved id is shown only in debug or development builds; otherwise the section value
    * is null.
    */
   private final void updateLocationIdSection() {
      String value = null;
      if (Config.debug || Config.development) {
         value = this.resolvedLocationId;
      }

      this.locationIdSectionValue.setValue(value);
   }

   /**
    * Set-as-home is offered only when the location is not already home. Rename is always offered.
    */
   private final void updateMenuState() {
      LocationPropertiesMenuState state = new LocationPropertiesMenuState();
      state.setSetAsHome(this.isHome ^ true);
      state.setRename(true);
      this.getMenuState().setValue(state);
   }

   /**
    * Throws IllegalStateException when the model cannot resolve _locationId. While geo is in use,
    * the geo location id replaces the resolved id if the model has one; otherwise the resolved
    * home id stays.
    */
   private final void updateResolvedLocationId() {
      LocationModel locationManager = this.getLocationManager();
      String resolvedId = locationManager.resolveLocationId(this._locationId);
      if (resolvedId != null) {
         this.resolvedLocationId = resolvedId;
         if (this.isGeoLocation()) {
            String geoLocationId = this.getLocationManager().getGeoLocationId();
            if (geoLocationId != null) {
               this.resolvedLocationId = geoLocationId;
            }
         }

      } else {
         throw new IllegalStateException("Required value was null.");
      }
   }

   /**
    * Visible only in debug builds. The switch state follows whether a season is selected, so both
    * onSeasonSelected and switching off flow through here. For example, index -1 gives the switch
    * off with winter's name shown, while index 2 shows the name stored for Seasons.ids.get(2). An
    * id with no entry in Seasons.names shows an empty name.
    */
   private final void updateSeasonSection() {
      LandscapeSeasonState state = new LandscapeSeasonState();
      state.setVisible(Config.debug);
      int selectedSeasonIndex = this.selectedSeasonIndex;
      String seasonId;
      if (selectedSeasonIndex < 0) {
         seasonId = null;
      } else {
         seasonId = Seasons.ids.get(selectedSeasonIndex);
      }

      // Without an override the section shows winter as the default choice
      String shownSeasonId = seasonId;
      if (seasonId == null) {
         shownSeasonId = "winter";
      }

      String seasonName = Seasons.names.get(shownSeasonId);
      if (seasonName == null) {
         seasonName = "";
      }

      state.setSeasonName(Localization.translate(seasonName));
      state.setEnabled(seasonId != null);
      this.overrideSeasonState.setValue(state);
   }

   /**
    * Reads the stored override from the same object that done() writes to. A season id that
    * indexOf cannot find gives -1, the same as no override.
    */
   private final void updateSelectedSeasonIndex() {
      String seasonId;
      if (this.isGeoLocation()) {
         seasonId = this.getLocationManager().getGeoPoint().getSeasonId();
      } else {
         seasonId = this.getCityInfo().getSeasonId();
      }

      this.selectedSeasonIndex = seasonId == null ? -1 : Seasons.ids.indexOf(seasonId);
   }

   /**
    * The current-location text takes priority over Home, which takes priority over the location's
    * own name.
    */
   private final void updateTitle() {
      String title;
      if (this.isGeoLocation()) {
         title = Localization.translate("Current Location");
      } else if (this.isHome) {
         title = Localization.translate("Home");
      } else {
         title = this.getLocationInfo().getName();
      }

      this.title.setValue(title);
   }

   /**
    * Weather properties are hidden while home follows the current location.
    */
   private final void updateWeatherSection() {
      this.weatherPropertiesVisibility.setValue(this.isGeoLocation() ^ true);
   }

   public final ObservableValue<String> getCurrentLandscapeName() {
      return this.currentLandscapeName;
   }

   public final ObservableValue<HomeSectionState> getHomeSectionState() {
      return this.homeSectionState;
   }

   public final String getLocationId() {
      return this._locationId;
   }

   public final ObservableValue<String> getLocationIdSectionValue() {
      return this.locationIdSectionValue;
   }

   /**
    * Looks up by the resolved id, so while geo is in use this returns the geo location's info, not
    * the stored home.
    */
   public final LocationInfo getLocationInfo() {
      return LocationInfos.get(this.resolvedLocationId);
   }

   public final ObservableValue<LocationPropertiesMenuState> getMenuState() {
      return this.menuState;
   }

   public final EventDispatcher<NavigationRequest> getOnActivityOpen() {
      return this.onActivityOpen;
   }

   public final EventDispatcher<PermissionRequest> getOnPermissionRequested() {
      return this.onPermissionRequested;
   }

   public final EventDispatcher<LocationPropertiesResult> getOnResult() {
      return this.onResult;
   }

   public final EventDispatcher<CategoryEvent> getOnShowPermissionBlockedDialog() {
      return this.onShowPermissionBlockedDialog;
   }

   public final EventDispatcher<String> getOnShowRenamedDialogWithValue() {
      return this.onShowRenamedDialogWithValue;
   }

   public final EventDispatcher<Integer> getOnShowSeasonListDialog() {
      return this.onShowSeasonListDialog;
   }

   public final EventDispatcher<String> getOnShowSeasonOverrideConfirmationDialog() {
      return this.onShowSeasonOverrideConfirmationDialog;
   }

   public final EventDispatcher<ToastMessage> getOnShowToast() {
      return this.onShowToast;
   }

   public final ObservableValue<LandscapeSeasonState> getOverrideSeasonState() {
      return this.overrideSeasonState;
   }

   public final PermissionApi getPermissionApi() {
      return this.permissionApi;
   }

   public final ObservableValue<String> getTitle() {
      return this.title;
   }

   public final ObservableValue<Boolean> getWeatherPropertiesVisibility() {
      return this.weatherPropertiesVisibility;
   }

   /**
    * Starts a load only for remote landscape ids and only when none is pending; other calls are
    * ignored. The finish listener clears the task reference before updating the name, so a later
    * call can start a new load.
    */
   public final void loadLandscapeManifest(String landscapeId) {
      Log2.i("LocationPropertiesViewModel", "loadLandscapeManifest: " + landscapeId);
      if (LandscapeInfo.Companion.isRemote(landscapeId) && this.manifestLoadTask == null) {
         LandscapeManifestLoadTask task = new LandscapeManifestLoadTask(landscapeId);
         task.onFinishSignal.add((rs.lib.mp.event.EventListener<rs.lib.mp.task.TaskEvent>) e -> {
            this.manifestLoadTask = null;
            this.updateLandscapeName();
         });
         this.manifestLoadTask = task;
         task.start();
      }

   }

   /**
    * Handles only a RESULT_OK (-1) answer with data from the landscape organizer (request 12).
    * Other results are ignored.
    */
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      Log2.i("LocationPropertiesViewModel", "onActivityResult: request=" + requestCode + ", result=" + resultCode);
      if (requestCode == 12 && -1 == resultCode && data != null) {
         this.onLandscapeOrganizerResult(data);
      }

   }

   /**
    * In this class, done() is reached only from here.
    */
   public final void onBackPressed() {
      Log2.i("LocationPropertiesViewModel", "onBackPressed");
      this.done();
   }

   /**
    * Removes listeners from every observable and dispatcher so a destroyed view is no longer
    * called and a new view can subscribe afresh. The held values are kept.
    */
   public final void onDestroyView() {
      Log2.i("LocationPropertiesViewModel", "onDestroyView");
      this.title.removeAllListeners();
      this.homeSectionState.removeAllListeners();
      this.onPermissionRequested.removeAllListeners();
      this.onActivityOpen.removeAllListeners();
      this.onShowToast.removeAllListeners();
      this.onShowPermissionBlockedDialog.removeAllListeners();
      this.onResult.removeAllListeners();
      this.menuState.removeAllListeners();
      this.onShowRenamedDialogWithValue.removeAllListeners();
      this.currentLandscapeName.removeAllListeners();
      this.overrideSeasonState.removeAllListeners();
      this.onShowSeasonListDialog.removeAllListeners();
      this.onShowSeasonOverrideConfirmationDialog.removeAllListeners();
      this.locationIdSectionValue.removeAllListeners();
      this.weatherPropertiesVisibility.removeAllListeners();
   }

   /**
    * Opens the organizer in selection mode and passes both ids and the currently assigned
    * landscape so it can show the current choice. The pick comes back through onActivityResult
    * with request 12.
    */
   public final void onLandscapeClick() {
      Log2.i("LocationPropertiesViewModel", "onLandscapeClick");
      NavigationRequest request = new NavigationRequest(12, (Bundle)null, 2, null);
      Bundle extras = new Bundle();
      extras.putString("locationId", this._locationId);
      extras.putString("resolvedLocationId", this.resolvedLocationId);
      LandscapeHost landscapeHost = HostApp.getInstance().getLandscapeHost();
      extras.putString("selectedLandscapeId", landscapeHost.getLandscapeIdForLocation(this._locationId));
      extras.putBoolean("extra_landscape_selection_mode", true);
      request.extras = extras;
      this.onActivityOpen.dispatch(request);
   }

   /**
    * Switches geo off and makes this location the fixed home. It then refreshes the title, home
    * section and menu, all of which depend on isHome.
    */
   public final void onMakeHomeClick() {
      Log2.i("LocationPropertiesViewModel", "onMakeHomeClick");
      LocationModel locationManager = this.getLocationManager();
      locationManager.setGeoEnabled(false);
      LocationModel homeLocationManager = this.getLocationManager();
      homeLocationManager.setFixedHomeId(this._locationId);
      this.homeLocationChanged = true;
      this.isHome = true;
      this.updateResolvedLocationId();
      this.updateTitle();
      this.updateHomeSection();
      this.updateMenuState();
   }

   /**
    * Switching on only asks for confirmation, naming the location; the switch itself changes in
    * onSeasonOverrideConfirmed. Switching off clears the selection at once.
    */
   public final void onOverrideSeasonChanged(boolean isEnabled) {
      if (isEnabled) {
         String locationName;
         if (this.isGeoLocation()) {
            locationName = Localization.translate("Current Location");
         } else {
            locationName = this.getLocationInfo().getFormattedName();
         }

         this.onShowSeasonOverrideConfirmationDialog.dispatch(locationName);
      } else {
         this.selectedSeasonIndex = -1;
         this.updateSeasonSection();
      }

   }

   /**
    * Passes the current index, -1 when nothing is chosen, so the list dialog can preselect it.
    */
   public final void onOverrideSeasonClick() {
      this.onShowSeasonListDialog.dispatch(this.selectedSeasonIndex);
   }

   public final void onRenameClick() {
      Log2.i("LocationPropertiesViewModel", "onRenameClick");
      // The prefill is the city's name from getCityInfo, while onRenameConfirmed writes to
      // getLocationInfo.
      String name = this.getCityInfo().getName();
      this.onShowRenamedDialogWithValue.dispatch(name);
   }

   public final void onRenameConfirmed(String text) {
      // Only a real change sets locationRenamed, but the name is written and applied even when it
      // is equal.
      if (!Objects.equals(this.getLocationInfo().getName(), text)) {
         this.locationRenamed = true;
      }

      this.getLocationInfo().setName(text);
      this.getLocationInfo().apply();
      this.updateTitle();
      this.updateHomeSection();
   }

   public final void onSeasonNameClick() {
      this.onShowSeasonListDialog.dispatch(this.selectedSeasonIndex);
   }

   /**
    * Turns the switch on before any season is picked. When nothing is chosen it opens the list at
    * index 0 so the dialog has a preselection. If the dialog closes without a pick, the index
    * stays -1 and done() clears the override.
    */
   public final void onSeasonOverrideConfirmed() {
      ObservableValue<LandscapeSeasonState> overrideSeasonState = this.overrideSeasonState;
      LandscapeSeasonState state = overrideSeasonState.getValue();
      state.setEnabled(true);
      overrideSeasonState.setValue(state);
      int index = this.selectedSeasonIndex;
      if (index < 0) {
         index = 0;
      }

      this.onShowSeasonListDialog.dispatch(index);
   }

   /**
    * Stored as given. updateSeasonSection reads Seasons.ids at this index, so it must be a valid
    * index or negative.
    */
   public final void onSeasonSelected(int selectedSeasonIndex) {
      Log2.i("LocationPropertiesViewModel", "onSeasonSelected: " + selectedSeasonIndex);
      this.selectedSeasonIndex = selectedSeasonIndex;
      this.updateSeasonSection();
   }

   public final void onUseCurrentLocationChange(boolean useCurrentLocation) {
      Log2.i("LocationPropertiesViewModel", "onUseCurrentLocation: " + useCurrentLocation);
      // The checks run in this order. A permanently denied permission only matters when turning
      // geo on. The service-off check also applies only when turning geo on, and opens settings.
      // In both early branches the switch is forced back off.
      if (useCurrentLocation && this.permissionApi.isPermanentlyDenied("android.permission.ACCESS_FINE_LOCATION")) {
         ObservableValue<HomeSectionState> homeSectionState = this.homeSectionState;
         HomeSectionState state = homeSectionState.getValue();
         state.setUsingCurrentLocation(false);
         homeSectionState.setValue(state);
         this.onShowPermissionBlockedDialog.dispatch(new CategoryEvent(true));
      } else if (useCurrentLocation && !SystemSettings.isLocationServiceEnabled(this.context)) {
         this.onActivityOpen.dispatch(new NavigationRequest(11, (Bundle)null, 2, null));
         ObservableValue<HomeSectionState> homeSectionState = this.homeSectionState;
         HomeSectionState state = homeSectionState.getValue();
         state.setUsingCurrentLocation(false);
         homeSectionState.setValue(state);
      } else if (useCurrentLocation) {
         this.onGeoLocationEnable();
      } else {
         // Switching off needs no permission or service check.
         this.onGeoLocationDisable();
      }

   }

   /**
    * Throws IllegalStateException when extra_location_id is missing. The resolved id must be set
    * first because every later update reads getLocationInfo or isGeoLocation. The season index
    * must be computed before the season section that renders it.
    */
   public final void onViewCreated(Bundle args) {
      this.args = args;
      this.isHome = args.getBoolean("extra_is_home", false);
      String locationId = args.getString("extra_location_id");
      if (locationId != null) {
         this._locationId = locationId;
         Log2.i("LocationPropertiesViewModel", "onViewCreated: locationId=" + locationId);
         this.updateResolvedLocationId();
         this.updateTitle();
         this.updateHomeSection();
         this.updateMenuState();
         this.loadLandscapeName();
         this.updateSelectedSeasonIndex();
         this.updateSeasonSection();
         this.updateWeatherSection();
         this.updateLocationIdSection();
      } else {
         throw new IllegalStateException("Required value was null.");
      }
   }

   /**
    * Replaces the permission checker used by the geo-enable paths.
    */
   public final void setPermissionApi(PermissionApi permissionApi) {
      this.permissionApi = permissionApi;
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
