/*
 * Android view model behind the landscape organizer screen. It turns category loads, controller
 * events and activity results into LiveData and observable values the screen renders, and reports
 * the landscape finally picked back to the caller as a ResultData. The constructor wires the
 * repository and the drag, file, restore and selection controllers to these outputs, and onCleared
 * detaches the observers it registered. applyArguments, called from onViewCreated, must run before
 * most other calls because it sets the organizer params that most paths dereference. Picks from
 * clicks, card results, file imports and author results all go through processSelection, which
 * updates checked flags, refreshes the category, publishes menu state and ends in a ResultData.
 * The selected item, the pending-selection id and the restoring flag are shared by the load,
 * selection and restore callbacks.
 */
package yo.host.ui.landscape.organizer;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.Constants;
import app.platform.AndroidPermissions;
import app.platform.IntentUtils;

import android.webkit.URLUtil;

import rs.lib.mp.Analytics;
import rs.lib.mp.Config;
import rs.lib.mp.Diagnostics;
import rs.lib.mp.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventListeners;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.time.RepeatTimer;

import yo.app.PermissionCallback;
import yo.app.R;
import yo.host.HostApp;
import yo.host.StoragePermissionWizard;
import yo.host.model.HostModelState;
import yo.host.model.options.PreferenceStore;
import yo.host.selection.PendingSelection;
import yo.host.storage.StorageAccess;
import yo.host.ui.landscape.LandscapeItemManager;
import yo.host.ui.landscape.OrganizerParams;
import yo.host.ui.landscape.PendingAction;
import yo.host.ui.landscape.card.CardBundles;
import yo.host.ui.landscape.categoryitems.CategoryItemsArgs;
import yo.host.ui.landscape.controller.DragController;
import yo.host.ui.landscape.controller.FileSourceController;
import yo.host.ui.landscape.controller.RestoreController;
import yo.host.ui.landscape.controller.SelectionController;
import yo.host.ui.landscape.cover.LandscapeInfoReader;
import yo.host.ui.landscape.organizer.model.CategoryEvent;
import yo.host.ui.landscape.organizer.model.CategoryItemEvent;
import yo.host.ui.landscape.organizer.model.LoadingState;
import yo.host.ui.landscape.organizer.model.ToastMessage;
import yo.host.ui.landscape.organizer.model.NavigationRequest;
import yo.host.ui.landscape.organizer.model.OrganizerState;
import yo.host.ui.landscape.organizer.model.PermissionRequest;
import yo.host.ui.landscape.organizer.model.ScrollRequest;
import yo.host.ui.landscape.organizer.model.ShowcaseState;
import yo.host.ui.landscape.organizer.model.data.AuthorResult;
import yo.host.ui.landscape.organizer.model.data.CardState;
import yo.host.ui.landscape.organizer.model.data.CategoryChange;
import yo.host.ui.landscape.organizer.model.data.CategoryState;
import yo.host.ui.landscape.organizer.model.data.DisposeState;
import yo.host.ui.landscape.organizer.model.data.ResultData;
import yo.host.ui.landscape.organizer.permission.DefaultPermissionApi;
import yo.host.ui.landscape.organizer.permission.PermissionApi;
import yo.host.ui.landscape.repository.AuthorLandscapeRepository;
import yo.host.ui.landscape.repository.FileLandscapeRepository;
import yo.host.ui.landscape.repository.NativeLandscapeRepository;
import yo.host.ui.landscape.repository.OrganizerRepository;
import yo.host.ui.landscape.repository.LoadResult;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeServer;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;
import yo.skyeraser.core.PhotoLandscapeHelper;
import rs.lib.mp.thread.ThreadController;

public final class LandscapeOrganizerViewModel extends AndroidViewModel {
    public static final Companion Companion = new Companion(null);
    /**
     * 600000 ms, i.e. ten minutes after onHideFragment starts the timer; onShowFragment,
     * onDestroyFragment and onCleared cancel it before it fires.
     */
    private static final long DISPOSE_TIMER_DELAY_MS = 600000L;

    /**
     * Receives storage-permission wizard requests: SAVE_LANDSCAPE from the file controller's save
     * request and RESTORATION from onRestoreUserItemsClick. While it is null those requests are
     * silently dropped.
     */
    public Function1<? super StoragePermissionWizard.StoragePermissionMode, Unit> resultListener;

    public final EventDispatcher<Integer> modelState = new EventDispatcher<>();

    /**
     * Options-menu state for the selected landscape. It starts disabled, publishLandscapeState
     * replaces it with an enabled set and showLandscapeError resets it to disabled.
     */
    public final ObservableValue<OrganizerState> categoryState = new ObservableValue<>(new OrganizerState(false));

    /**
     * Carries the argument bundle that onMoreClick builds for a category's item list.
     */
    private EventDispatcher<Bundle> bundleEvents = new EventDispatcher<>();
    private final EventDispatcher<CategoryViewItem> categoryItems = new EventDispatcher<>();
    private PermissionApi permissionApi = new DefaultPermissionApi();

    /**
     * Per-item change events. They come from selection toggles, trial-flag refreshes, the
     * repository's item updates and the selection controller; the constructor listener retitles
     * the screen when a changed item is checked.
     */
    public EventDispatcher<CategoryChange> categoryChanges = new EventDispatcher<>();
    /**
     * Landscape shown on the cover, or a placeholder after a load error. It stays null until
     * checkSelectedLandscape or showLandscapeError sets it, and publishLandscapeState does nothing
     * while it is null.
     */
    public final ObservableValue<LandscapeItem> selectedItem = new ObservableValue<>(null);
    public final ObservableValue<Boolean> portraitState = new ObservableValue<>(Boolean.FALSE);
    public final ObservableValue<String> titleText = new ObservableValue<>("");

    /**
     * Streams the screen observes through the getters below. Several have more than one producer:
     * progressLive is also fed by the file and restore controllers and by the selection
     * controller's progress events, and messageEvents is shared with the drag and file
     * controllers.
     */
    private final MutableLiveData<CardState> cardStateLive = new OrganizerLiveData<>();
    private final MutableLiveData<CategoryState> categoryStates = new OrganizerLiveData<>();
    private final MutableLiveData<LoadingState> progressLive = new OrganizerLiveData<>();
    private final MutableLiveData<ResultData> toolbarLive = new OrganizerLiveData<>();
    private final MutableLiveData<PermissionRequest> permissionLive = new OrganizerLiveData<>();
    /**
     * Navigation requests, each with a request code; the results come back through
     * onActivityResult. The drag controller, the selection controller, the card, tutorial, browse
     * and storage flows all write here.
     */
    private final MutableLiveData<NavigationRequest> cardEvents = new OrganizerLiveData<>();
    private final MutableLiveData<ToastMessage> messageEvents = new OrganizerLiveData<>();
    private final MutableLiveData<CategoryEvent> installEvents = new OrganizerLiveData<>();
    private final MutableLiveData<Integer> tabEvents = new OrganizerLiveData<>();
    private final MutableLiveData<ScrollRequest> scrollEvents = new OrganizerLiveData<>();
    /**
     * Discovery-hint state. Null or a non-visible state means the hint is hidden;
     * showPermissionHint, onSaveClick, onBackPressed and onConfigurationChanged read its visible
     * flag.
     */
    private final MutableLiveData<DisposeState> disposeStateLive = new OrganizerLiveData<>();
    private final MutableLiveData<Boolean> loadedLive = new OrganizerLiveData<>();
    private final MutableLiveData<CategoryEvent> dialogEvents = new OrganizerLiveData<>();
    private final MutableLiveData<LoadingState> progressEvents = new OrganizerLiveData<>();
    /**
     * Set to true when the dispose timer ticks.
     */
    private final MutableLiveData<Boolean> disposeEvents = new OrganizerLiveData<>();

    /**
     * Set by an author result, an edited card or card result code 13; sendResult copies it into
     * every result.
     */
    private boolean modified;
    /**
     * False until the first onItemsLoaded completes. That first pass therefore sets expanded to
     * false on the non-native categories, and later passes set it to true.
     */
    private boolean itemsLoaded;
    /**
     * True from requestRestore until applyPendingSelection sees the next category update and calls
     * onRestoringFinished. While it is set, onItemsLoaded skips its automatic scroll.
     */
    private boolean isRestoring;
    private boolean unlocked;
    /**
     * Cleared only once a scroll request with both indices found has been sent, so the post-load
     * scroll happens at most once and later loads keep trying until the target is located.
     */
    private boolean scrollPending = true;
    private RepeatTimer disposeTimer;
    private boolean viewPending;
    /**
     * Id of the landscape currently marked checked. onItemsLoaded uses it to pick the checked item
     * and isNewSelection compares against it; onItemSelectionChanged sets it to the id on select
     * and to null on deselect.
     */
    private final PendingSelection pendingSelection = new PendingSelection();
    /**
     * 1 when the location is missing or "#global", 0 for any other location; card results may
     * overwrite it. sendResult turns 1 into bindToGlobal, and sendLandscapeCard passes it into the
     * card bundle.
     */
    private int bindingPropItem;
    /**
     * Saved in instance state under "comment_opened" so a pending action's card is not opened
     * again when the view is recreated.
     */
    private boolean commentOpened;
    /**
     * Incremented by onViewCreated and decremented by onViewDestroyed; more than one attached view
     * is reported as a diagnostic.
     */
    private int viewAttachCount;
    /**
     * Once true, onViewCreated stops adding its controller and repository listeners, so recreated
     * views do not stack duplicate listeners.
     */
    private boolean controllerListenersAdded;
    /**
     * Null until applyArguments runs; getParams and most flows dereference it directly.
     */
    private OrganizerParams landscapeOrganizerParams;

    private final MutableLiveData<ShowcaseState> showcaseState = new OrganizerLiveData<>();
    private final MutableLiveData<Boolean> loadedState = new OrganizerLiveData<>();
    private final OrganizerRepository repository = new OrganizerRepository();
    private final FileSourceController fileController;
    /**
     * Snapshot of the host state's isUnlocked taken at construction; isParamsChanged reports a
     * change when the current value differs from it.
     */
    private final boolean isLargeScreen;
    private final RestoreController restoreController;
    private final EventListener<Object> restoreListener;
    private final Observer<Uri> uriObserver;
    private final Function1<LoadResult<List<CategoryViewItem>>, Unit> showcaseObserver;
    private final Observer<List<CategoryViewItem>> categoriesObserver;
    private final Observer<AuthorResult> authorObserver;
    private final DragController dragController;
    private final SelectionController selectionController;

    public LandscapeOrganizerViewModel(Application application) {
        super(application);
        // The file controller shares this view model's repository, so its imports reach the same
        // categories this screen shows.
        FileSourceController controller = new FileSourceController();
        controller.setRepository(this.repository);
        this.fileController = controller;
        this.isLargeScreen = HostApp.getInstance().getModel().getHostState().isUnlocked();
        this.restoreController = new RestoreController();

        // Subscribed to the drag controller's restore requests below; onCleared unsubscribes it.
        this.restoreListener = EventListeners.create((Function1<Object, Unit>) value -> {
            requestRestore();
            return Unit.INSTANCE;
        });

        // A URI emitted by the file controller is treated as a pick in the "recent" category and
        // reported with result code 10.
        this.uriObserver = uri -> processSelection(new SelectedItem(uri.toString(), "recent", null), 10);

        // Maps each showcase load result to loading, error or ready, checked in that order.
        // postValue delivers it asynchronously on the main thread, unlike the synchronous setValue
        // onItemsLoaded uses for the same stream.
        this.showcaseObserver = result -> {
            if (result == null) {
                return Unit.INSTANCE;
            }
            Log2.info("LandscapeOrganizerViewModel", "onShowcaseResourceUpdated: state=" + result.getState());
            ShowcaseState state = result.isLoading() ? ShowcaseState.Companion.loading()
                    : result.isError() ? ShowcaseState.Companion.error() : ShowcaseState.Companion.ready();
            this.showcaseState.postValue(state);
            return Unit.INSTANCE;
        };

        // Every new categories list from the repository goes through onItemsLoaded.
        this.categoriesObserver = list -> this.onItemsLoaded(list);

        // An author landscape result marks the session modified and selects it in the "author"
        // category, passing the result's title as the source text. A result without an id fails
        // fast with IllegalStateException.
        this.authorObserver = result -> {
            this.modified = true;
            String landscapeId = result.landscapeId;
            if (landscapeId == null) {
                throw new IllegalStateException("Required value was null.");
            }
            String title = result.title;
            processSelection(new SelectedItem(landscapeId, "author", title), 10);
        };

        // Both registrations are observeForever or listener adds, so they outlive any screen;
        // onCleared removes them.
        this.repository.getCategoriesLive().observeForever(this.categoriesObserver);
        this.repository.getShowcaseRepository().getItemsState().add(this.showcaseObserver);
        this.dragController = new DragController();

        // A reload request from the drag controller reloads the author category through
        // restoreRandomCategory.
        this.dragController.onReloadRequest.subscribe(EventListeners.create((Function1<String, Unit>) value -> {
            restoreRandomCategory();
            return Unit.INSTANCE;
        }));

        this.dragController.onNavigate.subscribe(EventListeners.create((Function1<NavigationRequest, Unit>) request -> {
            cardEvents.setValue(request);
            return Unit.INSTANCE;
        }));

        // The drag controller writes permission requests and toasts straight into this view
        // model's streams.
        this.dragController.bindPermissionRequests(this.permissionLive);
        this.dragController.bindMessages(this.messageEvents);
        this.dragController.getAuthorResultLive().observeForever(this.authorObserver);
        // A restore asked for by the drag controller runs the restore.
        this.dragController.onRestore.subscribe(this.restoreListener);

        this.fileController.setProgressLive(this.progressLive);
        this.fileController.getUriLive().observeForever(this.uriObserver);
        this.fileController.setMessageLive(this.messageEvents);

        // A save request from the file controller asks the storage-permission wizard for
        // SAVE_LANDSCAPE mode, through resultListener if one is set.
        this.fileController.setOnSaveRequest(() -> {
            Function1<? super StoragePermissionWizard.StoragePermissionMode, Unit> listener = this.resultListener;
            if (listener != null) {
                listener.invoke(StoragePermissionWizard.StoragePermissionMode.SAVE_LANDSCAPE);
            }
            return Unit.INSTANCE;
        });

        this.restoreController.bindProgress(this.progressLive);
        // When a scoped-storage restore started by onStorageWizardFinish finishes, the author and
        // recent categories are reloaded through restoreUserItems.
        this.restoreController.onFinished.addListener(EventListeners.create((Function1<Object, Unit>) value -> {
            restoreUserItems();
            return Unit.INSTANCE;
        }));

        this.selectionController = new SelectionController();

        this.selectionController.onNavigationRequest.add((Function1<NavigationRequest, Unit>) request -> {
            cardEvents.setValue(request);
            return Unit.INSTANCE;
        });

        // Only a change whose item is checked retitles the screen; null changes and unchecked
        // items are ignored.
        this.categoryChanges.add((Function1<CategoryChange, Unit>) change -> {
            if (change != null) {
                LandscapeItem item = change.item;
                if (item.checked) {
                    updateTitle(item);
                }
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Runs on the first category update after requestRestore. It reports through a toast whether
     * the "author" category now has any items, and if it does, switches to that category's tab.
     * Example: for categories native, author with three items and recent, it shows "Your
     * landscapes restored" and sends tab index 1; an empty or missing author category shows "No
     * landscapes found" and sends no tab.
     */
    private final void onRestoringFinished(List<CategoryViewItem> items) {
        Log2.info("LandscapeOrganizerViewModel", "onRestoringFinished:");
        CategoryViewItem authorCategory = null;
        for (CategoryViewItem item : items) {
            if (Intrinsics.areEqual("author", item.id)) {
                authorCategory = item;
                break;
            }
        }
        String message = Localization.get("Your landscapes restored");
        boolean hasItems = authorCategory != null && !authorCategory.items.isEmpty();
        if (!hasItems) {
            message = Localization.get("No landscapes found");
        }

        this.messageEvents.setValue(new ToastMessage(message, true));
        this.loadedLive.setValue(Boolean.FALSE);
        if (hasItems) {
            int index = items.indexOf(authorCategory);
            this.tabEvents.setValue(index);
        }

        this.isRestoring = false;
    }

    /**
     * Only result code 10 with a data URI proceeds. The URI is stored on the landscape manager as
     * the restore source before the author and recent categories are reloaded.
     */
    private final void onRestoreFileResult(int resultCode, Intent data) {
        if (resultCode != 10) {
            return;
        }
        if ((data == null ? null : data.getData()) == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            throw new IllegalStateException("Required value was null.");
        }
        HostApp.getInstance().getModel().getLandscapeManager().setRestoreUri(uri);
        requestRestore();
    }

    private final boolean isPortrait() {
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT.
        return this.getApplication().getResources().getConfiguration().orientation == 1;
    }

    private final void restoreUserItems() {
        this.requestRestore();
    }

    /**
     * The flag must be set before the reloads, because the category update they cause is what
     * applyPendingSelection uses to call onRestoringFinished.
     */
    private final void requestRestore() {
        this.isRestoring = true;
        this.repository.reloadCategory("author");
        this.repository.reloadCategory("recent");
    }

    /**
     * Gives the same params to the repository and the drag controller, and tells the selection
     * controller which landscape is selected.
     */
    private final void applyParams(OrganizerParams params) {
        this.repository.setParams(params);
        this.dragController.updateParams(params);
        this.selectionController.setSelectedLandscapeId(params.getLandscapeId());
    }

    /**
     * Opens the landscape card for the item with request code 16, whose result returns through
     * onActivityResult to onLandscapeCardResult. It needs the params already set, since the bundle
     * uses their location and the forLocation flag.
     */
    private final void sendLandscapeCard(LandscapeItem landscapeViewItem, String commentValue) {
        OrganizerParams params = this.landscapeOrganizerParams;
        Bundle bundle = CardBundles.INSTANCE.createBundle(params.getLocation().getResolvedId(), params.forLocation,
                landscapeViewItem, false, this.bindingPropItem, commentValue);
        NavigationRequest request = new NavigationRequest(0, (Bundle) null, 3, (DefaultConstructorMarker) null);
        request.requestCode = 16;
        request.extras = bundle;
        this.cardEvents.setValue(request);
    }

    /**
     * Setting commentOpened keeps onViewCreated from opening the same pending card again when the
     * view is recreated.
     */
    private final void applyPendingAction(PendingAction pendingAction) {
        this.sendLandscapeCard(pendingAction.getItem(), pendingAction.getComment());
        this.commentOpened = true;
    }

    /**
     * Handles the file picked via onBrowseClick (request code 4). Only result code 10 with a URI
     * proceeds. A file LandscapeInfoReader cannot describe produces a toast; a .yla file is
     * imported by the file controller, and anything else is opened as a photo by the drag
     * controller.
     */
    private final void onBrowseFileResult(int resultCode, Intent data) {
        if (resultCode != 10) {
            return;
        }
        if (data == null || data.getData() == null) {
            return;
        }

        Uri uri = data.getData();
        if (uri == null) {
            throw new IllegalStateException("Required value was null.");
        }

        Log2.info("LandscapeOrganizerViewModel", "onBrowseFileResult: " + uri);
        LandscapeInfoReader.LandscapeFileInfo info = LandscapeInfoReader.INSTANCE.getInfo(this.getApplication(), uri);
        if (info == null) {
            String text = Localization.get("Landscape file must have an .yla or image extension?");
            this.messageEvents.setValue(new ToastMessage(text, false));
            return;
        }

        if (info.isYla()) {
            this.fileController.importLandscape(uri);
            return;
        }
        this.dragController.openLandscape(uri, false, false);
    }

    /**
     * Scrolls only when both indices were found, e.g. cat=2, pos=5. Vertical scrolling is turned
     * off only when there is no target id and select-on-click is off; the smooth flag comes from
     * the params' animateScroll.
     */
    private final void performScrollAfterItemLoad(int categoryIndex, int itemIndex) {
        boolean verticalScroll = true;
        if (this.landscapeOrganizerParams.targetLandscapeId == null && !Constants.selectOnClick) {
            verticalScroll = false;
        }
        Log2.info("LandscapeOrganizerViewModel", "performScrollAfterItemLoad: scroll to cat=" + categoryIndex
                + ", pos=" + itemIndex + ", verticalScroll=" + verticalScroll);
        if (categoryIndex > -1 && itemIndex > -1) {
            this.scrollPending = false;
            ScrollRequest request = new ScrollRequest(categoryIndex, itemIndex);
            request.verticalScroll = verticalScroll;
            request.smooth = this.landscapeOrganizerParams.animateScroll;
            this.scrollEvents.setValue(request);
        }
    }

    /**
     * A null value hides the discovery hint.
     */
    private final void hideCameraState() {
        this.disposeStateLive.setValue(null);
    }

    /**
     * Runs for every repository category update routed through getCategoryStateLive. First it
     * finishes a pending restore using the current categories list. Then, if the cover shows a
     * placeholder, it looks in the updated category for the params' landscape id and publishes the
     * real item; with no id, no category or no match it leaves the placeholder in place.
     */
    private final void applyPendingSelection(CategoryState landscapeCategoryState) {
        if (this.isRestoring) {
            List<CategoryViewItem> viewItems = this.repository.getCategoriesLive().getValue();
            if (viewItems == null) {
                throw new IllegalStateException("Required value was null.");
            }
            this.onRestoringFinished(viewItems);
        }

        LandscapeItem current = this.selectedItem.get();
        if (current != null && current.isPlaceholder) {
            String landscapeId = this.getParams().getLandscapeId();
            if (landscapeId == null) {
                return;
            }

            CategoryViewItem categoryViewItem = this.repository.getCategory(landscapeCategoryState.categoryId);
            Iterable<LandscapeItem> items = categoryViewItem == null ? null : categoryViewItem.items;
            if (items == null) {
                return;
            }

            LandscapeItem landscapeViewItem = null;
            for (LandscapeItem item : items) {
                if (Intrinsics.areEqual(item.id, landscapeId)) {
                    landscapeViewItem = item;
                    break;
                }
            }

            if (landscapeViewItem == null) {
                return;
            }

            this.publishLandscapeState(landscapeViewItem);
        }
    }

    /**
     * Finds the category index by the item's categoryId and the item's position inside it, then
     * requests a highlight without vertical scrolling. A missing category only logs; a missing
     * item leaves the item index at -1.
     */
    private final void scrollToLandscapeItem(LandscapeItem landscapeViewItem) {
        List<CategoryViewItem> viewItems = this.repository.getCategoriesLive().getValue();
        if (viewItems == null) {
            throw new IllegalStateException("Required value was null.");
        }

        int categoryIndex = -1;
        for (int i = 0; i < viewItems.size(); i++) {
            if (Intrinsics.areEqual(viewItems.get(i).id, landscapeViewItem.categoryId)) {
                categoryIndex = i;
                break;
            }
        }

        if (categoryIndex == -1) {
            Log2.info("LandscapeOrganizerViewModel", "scrollToLandscapeItem: missing category " + landscapeViewItem.categoryId);
            return;
        }

        List<LandscapeItem> landscapeItems = viewItems.get(categoryIndex).items;
        int itemIndex = -1;
        int position = 0;
        for (LandscapeItem item : landscapeItems) {
            if (Intrinsics.areEqual(item.id, landscapeViewItem.id)) {
                itemIndex = position;
                break;
            }
            position++;
        }

        ScrollRequest request = new ScrollRequest(categoryIndex, itemIndex);
        request.verticalScroll = false;
        request.highlight = true;
        this.scrollEvents.setValue(request);
    }

    /**
     * Builds the result that closes the organizer. For location-bound organizers the selected
     * location's info is applied first. reloadRequired is set when the target was "#random" or
     * isNewSelection reports a change. A null selection yields null id and title, as onBackPressed
     * (code 11) and onInstallFullVersionClick (code 12) send.
     */
    private final void sendResult(SelectedItem selection, int requestCode) {
        ResultData result = new ResultData();
        if (this.landscapeOrganizerParams.forLocation) {
            LocationModel locationModel = HostApp.getInstance().getModel().getLocationModel();
            String locationId = locationModel.getSelectedId();
            LocationInfo locationInfo = locationId == null ? null : LocationInfos.get(locationId);
            if (locationInfo != null) {
                locationInfo.apply();
            }
        }

        OrganizerParams params = this.landscapeOrganizerParams;
        if (params.forLocation && !params.selectionOnly) {
            result.bindToGlobal = this.bindingPropItem == 1;
        }

        String landscapeId = selection == null ? null : selection.getId();
        // The factory stores the item's title in sourceCategory, so this carries the title; for
        // author results it is the result's title.
        String landscapeTitle = selection == null ? null : selection.getSourceCategory();

        result.landscapeId = landscapeId;
        result.landscapeTitle = landscapeTitle;
        result.modified = this.modified;
        result.unlocked = this.unlocked;
        result.discoveryActive = this.dragController.isDiscoveryActive();
        if (Intrinsics.areEqual("#random", this.landscapeOrganizerParams.targetLandscapeId)) {
            result.reloadRequired = true;
        }

        if (landscapeId != null && this.isNewSelection(landscapeId)) {
            result.reloadRequired = true;
        }

        Log2.info("LandscapeOrganizerViewModel", "setResult: " + landscapeId + ", modified=" + this.modified + ", unlocked=" + this.unlocked);
        result.resultCode = requestCode;
        this.toolbarLive.setValue(result);
    }

    /**
     * Builds the cover item for the params' landscape id when it differs from what is already
     * shown. Remote ids, native ids and "#random" need no local manifest; any other id without
     * LandscapeInfo or without a manifest gets the error placeholder. The non-short-circuit |
     * evaluates all three checks, with the same result as ||.
     */
    private final void checkSelectedLandscape() {
        if (this.getParams().selectionOnly) {
            return;
        }
        String landscapeId = this.getParams().getLandscapeId();
        if (landscapeId == null) {
            return;
        }

        LandscapeItem current = this.selectedItem.get();
        if (current != null && Intrinsics.areEqual(current.id, landscapeId)) {
            return;
        }

        LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
        LandscapeInfo.Companion companion = LandscapeInfo.Companion;
        boolean isBuiltIn = companion.isRemote(landscapeId) | companion.isNative(landscapeId)
                | Intrinsics.areEqual(landscapeId, "#random");
        boolean shouldBeLoaded = !isBuiltIn;
        if (shouldBeLoaded && (info == null || !info.hasManifest)) {
            this.showLandscapeError(landscapeId);
            return;
        }

        LandscapeItem requested = new LandscapeItem("", landscapeId);
        if (Intrinsics.areEqual(landscapeId, "#random")) {
            // "#random" resolves to whatever item the repository currently offers for the random
            // category; with none, nothing is shown.
            requested = this.repository.getRandomItem();
            if (requested == null) {
                return;
            }
        } else if (shouldBeLoaded) {
            if (info == null) {
                throw new IllegalStateException("Required value was null.");
            }

            PhotoLandscapeHelper helper = new PhotoLandscapeHelper(this.getApplication());
            // A local landscape whose file path the repository cannot resolve is shown as an
            // error, even though its info exists.
            String path = this.repository.getLandscapePath(landscapeId);
            if (path == null) {
                this.showLandscapeError(landscapeId);
                return;
            }

            // Local landscapes go to "author" when the author repository recognises the id and to
            // "recent" otherwise.
            requested = FileLandscapeRepository.createItem(AuthorLandscapeRepository.INSTANCE.isAuthorLandscape(landscapeId) ? "author" : "recent", info, helper);
        } else {
            // The display name is the id's last path segment, e.g. "landscape/village" gives
            // "village"; an id with no segment is used whole.
            String lastPathSegment = Uri.parse(landscapeId).getLastPathSegment();
            requested.name = lastPathSegment == null ? landscapeId : lastPathSegment;
            String thumbnailUrl;
            if (companion.isRemote(landscapeId)) {
                thumbnailUrl = LandscapeServer.getFileUrl(requested.name, "thumb.jpg");
            } else {
                thumbnailUrl = companion.isNative(landscapeId)
                        ? NativeLandscapeRepository.Companion.getAssetThumbnailUrl(landscapeId) : null;
            }
            requested.thumbnailUrl = thumbnailUrl;
        }

        // An item without a thumbnail is not shown at all; the previous cover stays.
        if (requested.thumbnailUrl == null) {
            return;
        }

        this.portraitState.set(this.isPortrait());
        this.selectedItem.set(requested);
        this.publishLandscapeState(requested);
    }

    /**
     * Skipped in selection-only mode. For the random category the repository's current random item
     * is shown; otherwise the item is looked up by category and id, and a lookup miss changes
     * nothing.
     */
    private final void applySelectedLandscape(SelectedItem selection) {
        if (this.getParams().selectionOnly) {
            return;
        }
        if (Intrinsics.areEqual(selection.getCategory(), "random")) {
            LandscapeItem item = this.repository.getRandomItem();
            if (item != null) {
                this.publishLandscapeState(item);
                this.portraitState.set(this.isPortrait());
            }
        } else {
            LandscapeItem item = this.repository.findItem(selection.getCategory(), selection.getId());
            if (item != null) {
                this.publishLandscapeState(item);
                this.portraitState.set(this.isPortrait());
            }
        }
    }

    /**
     * Creates a new one-shot timer each time the fragment is hidden; its tick only raises
     * disposeEvents through DisposeTimerListener.
     */
    private final void startDisposeTimer() {
        Log2.info("LandscapeOrganizerViewModel", "startDisposeTimer: ...");
        RepeatTimer timer = new RepeatTimer(DISPOSE_TIMER_DELAY_MS, 1);
        timer.onTick.addListener(new DisposeTimerListener());
        timer.start();
        this.disposeTimer = timer;
    }

    // Builds the options menu state for the selected landscape
    private final void publishLandscapeState(LandscapeItem item) {
        // Only replaces an existing selection, so the menu is never enabled before something has
        // been placed on the cover.
        if (this.selectedItem.get() == null) {
            return;
        }
        this.selectedItem.set(item);
        OrganizerState menuState = new OrganizerState(true);
        boolean isAuthor = Intrinsics.areEqual(item.categoryId, "author");
        menuState.itemIds.include(16);
        menuState.getEnabledStates().put(16, !isAuthor);
        menuState.itemIds.include(1);
        Map<Integer, Boolean> enabledStates = menuState.getEnabledStates();
        enabledStates.put(1, Boolean.TRUE);
        LandscapeInfo.Companion companion = LandscapeInfo.Companion;
        if (companion.isNative(item.id) || companion.isRemote(item.id)) {
            menuState.itemIds.include(256);
            menuState.getEnabledStates().put(256, Boolean.TRUE);
        }
        if (isAuthor) {
            menuState.itemIds.include(65536);
            boolean wasSkyAutoMasked = false;
            LandscapeInfo info = item.info;
            if (info != null) {
                if (info.getDefaultView().getManifest().getWantSky()) {
                    menuState.itemIds.include(1048576);
                }
                wasSkyAutoMasked = info.getDefaultView().getManifest().getWasSkyAutoMasked();
                if (wasSkyAutoMasked) {
                    menuState.itemIds.include(16777216);
                    menuState.getEnabledStates().put(16777216, Boolean.TRUE);
                }
            }
            menuState.itemIds.include(268435456);
            if (wasSkyAutoMasked) {
                menuState.getTitles().put(268435456, Localization.get("Cut the sky yourself"));
                menuState.getEnabledStates().put(268435456, Boolean.TRUE);
            }
        }
        this.categoryState.set(menuState);
    }

    /**
     * Shows a placeholder for an id that cannot be displayed and disables the menu.
     * applyPendingSelection or onItemsLoaded later replaces the placeholder with the real item
     * once a category holding it loads.
     */
    private final void showLandscapeError(String landscapeId) {
        LandscapeItem item = new LandscapeItem("", landscapeId);
        item.isPlaceholder = true;
        this.selectedItem.set(item);
        this.portraitState.set(this.isPortrait());
        this.categoryState.set(new OrganizerState(false));
    }

    /**
     * Removing the tick listeners as well as stopping the timer keeps a cancelled timer from
     * raising disposeEvents.
     */
    private final void cancelDisposeTimer() {
        RepeatTimer timer = this.disposeTimer;
        if (timer != null) {
            Log2.info("LandscapeOrganizerViewModel", "cancelDisposeTimer");
            timer.stop();
            timer.onTick.removeAll();
            this.disposeTimer = null;
        }
    }

    /**
     * Unchecks the previously pending landscape when it differs, checks the new one, then clears
     * the new landscape's "new" flag and persists both the info and the collection. An id without
     * LandscapeInfo still has its checked flags updated; only the persistence step is skipped with
     * a warning.
     */
    private final void updateLandscapeInfo(SelectedItem selection) {
        if (selection == null) {
            return;
        }

        LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(selection.getId());
        String currentId = this.pendingSelection.getId();
        if (currentId != null && !Intrinsics.areEqual(selection.getId(), currentId)) {
            this.onItemSelectionChanged(currentId, false);
        }

        this.onItemSelectionChanged(selection.getId(), true);
        if (landscapeInfo == null) {
            Log2.warn("landscapeInfo is null");
            return;
        }
        landscapeInfo.setNew(false);
        landscapeInfo.apply();
        LandscapeInfoCollection.apply();
    }

    /**
     * Shown only while discovery is active, and not posted again while already visible, which
     * avoids redundant updates to observers.
     */
    private final void showPermissionHint() {
        if (!this.dragController.isDiscoveryActive()) {
            return;
        }
        DisposeState state = this.disposeStateLive.getValue();
        if (state != null && state.visible) {
            return;
        }
        this.disposeStateLive.setValue(new DisposeState(true));
    }

    private final void onDisposeTimeTick() {
        Log2.info("LandscapeOrganizerViewModel", "onDisposeTimeTick");
        this.disposeEvents.setValue(Boolean.TRUE);
    }

    /**
     * Reports whether the pick moves into, out of, or for the first time into the author category.
     * Example: pending null and id found in "author" gives true; pending in "author" and id not
     * there gives true, and the reverse gives true; both in or both outside "author" gives false.
     */
    private final boolean isNewSelection(String id) {
        LandscapeItem item = this.repository.findItem("author", id);
        if (item != null && this.pendingSelection.getId() == null) {
            return true;
        }
        String pendingId = this.pendingSelection.getId();
        if (pendingId != null) {
            LandscapeItem pendingItem = this.repository.findItem("author", pendingId);
            if (pendingItem != null && item == null) {
                return true;
            }
            if (pendingItem == null && item != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the pending selection from the params so the first onItemsLoaded checks the landscape
     * the caller passed in.
     */
    private final void storeSelection(OrganizerParams params) {
        this.pendingSelection.setId(params.getLandscapeId());
    }

    @SuppressLint("ObsoleteSdkInt")
    private final CardState createCardState() {
        CardState state = new CardState();
        boolean canBrowseFiles = true;
        state.shown = true;
        state.isOpen = false;
        state.cameraEnabled = this.landscapeOrganizerParams.showCamera;
        state.cameraColor = ContextCompat.getColor(this.getApplication(), R.color.fab_color);
        state.browseEnabled = this.landscapeOrganizerParams.showBrowse;
        state.browseColor = ContextCompat.getColor(this.getApplication(), R.color.fab_color);
        if (Build.VERSION.SDK_INT >= 19) {
            Intent openFileIntent = IntentUtils.createOpenDocumentIntent();
            if (!IntentUtils.canHandle(this.getApplication(), openFileIntent)) {
                canBrowseFiles = false;
            }
        } else {
            canBrowseFiles = false;
        }
        state.canBrowseFiles = canBrowseFiles;
        return state;
    }

    /**
     * A selection created from an item flagged new clears that flag and dispatches a change for
     * the item so its row redraws. Otherwise, if the category has pending updates, the flag is
     * cleared, the category is refreshed and its group state is saved to the showcase repository.
     * A category missing from the map ends the call.
     */
    private final void updateCategoryItem(SelectedItem selection) {
        if (selection == null) {
            return;
        }

        boolean needsItemUpdate;
        if (selection.isSelected()) {
            selection.setSelected(false);
            needsItemUpdate = true;
        } else {
            needsItemUpdate = false;
        }

        CategoryViewItem categoryViewItem = this.repository.getCategoriesMap().get(selection.getCategory());
        if (categoryViewItem == null) {
            return;
        }

        if (!needsItemUpdate) {
            if (!categoryViewItem.hasUpdates) {
                return;
            }

            categoryViewItem.hasUpdates = false;
            CategoryState categoryState = new CategoryState(categoryViewItem.id);
            categoryState.refresh = true;
            this.categoryStates.setValue(categoryState);
            this.repository.getShowcaseRepository().saveGroupState(categoryViewItem);
            return;
        }

        List<LandscapeItem> items = categoryViewItem.items;
        int itemIndex = -1;
        int position = 0;
        for (LandscapeItem item : items) {
            if (Intrinsics.areEqual(item.id, selection.getId())) {
                itemIndex = position;
                break;
            }
            position++;
        }

        LandscapeItem selectedViewItem = categoryViewItem.items.get(itemIndex);
        CategoryChange change = CategoryChange.Companion.create(itemIndex, selectedViewItem);
        this.categoryChanges.dispatch(change);
    }

    /**
     * Uses the item's own title when it has one, with an empty string for a null title. Items in
     * the "random" category get "Random landscape", all others "Landscape".
     */
    private final void updateTitle(LandscapeItem viewItem) {
        String title;
        if (viewItem.hasTitle) {
            title = viewItem.title;
            if (title == null) {
                title = "";
            }
        } else if (Intrinsics.areEqual(viewItem.categoryId, "random")) {
            title = Localization.get("Random landscape");
        } else {
            title = Localization.get("Landscape");
        }

        this.titleText.set(title);
    }

    /**
     * sendResult runs last, so the result sees the pending selection and checked flags already
     * updated. A null selection only reports the result code.
     */
    private final void processSelection(SelectedItem selection, int requestCode) {
        if (selection != null) {
            this.updateLandscapeInfo(selection);
            this.updateCategoryItem(selection);
            this.applySelectedLandscape(selection);
        }

        this.sendResult(selection, requestCode);
    }

    /**
     * The pending id changes even when no matching item is loaded, so the next onItemsLoaded still
     * checks the right landscape. Example: deselecting "x" sets pending to null; if an item "x" is
     * checked, it is unchecked and a change is dispatched with its index in its category.
     */
    private final void onItemSelectionChanged(String id, boolean selected) {
        Log2.debug("LandscapeOrganizerViewModel", "onItemSelectionChanged: " + id + " selected " + selected);
        LandscapeItem item = repository.findItemBy(id, new ItemSelectionMatcher(id, selected));

        pendingSelection.setId(!selected ? null : id);

        if (item == null) {
            return;
        }

        CategoryViewItem category = repository.getCategory(item.categoryId);
        if (category == null) {
            return;
        }

        item.checked = selected;

        int index = category.items.indexOf(item);
        CategoryChange change = CategoryChange.Companion.create(index, item);

        categoryChanges.dispatch(change);
    }

    /**
     * Runs for every categories list the repository emits. It marks the checked item, locates the
     * scroll target, prepares the native category's layout, updates progress and showcase state,
     * and may publish the selected landscape and title.
     */
    private final void onItemsLoaded(List<CategoryViewItem> categories) {
        long startTime = System.currentTimeMillis();
        Log2.info("LandscapeOrganizerViewModel", "onItemsLoaded: categories count " + categories.size());
        String pendingSelectionId = pendingSelection.getId();
        // Expansion is reset only when nothing is pending or the pending id is a network URL; the
        // native category's flag is never touched here.
        boolean expanded = pendingSelectionId == null || URLUtil.isNetworkUrl(pendingSelectionId);
        if (expanded) {
            for (int i = 0; i < categories.size(); i++) {
                CategoryViewItem category = categories.get(i);
                if (!Intrinsics.areEqual("native", category.id)) {
                    category.expanded = itemsLoaded;
                }
            }
        }

        int selectedCategoryIndex = -1;
        int positionIndex = -1;
        LandscapeItem selectedItem = null;
        boolean found = false;
        // The checked item is the pending id's item, or the default item when nothing is pending.
        // Without a target id, scanning stops at the first checked item. With a target id it
        // continues until the target's category and position are found, e.g. target in category 2
        // at position 4 gives selectedCategoryIndex 2 and positionIndex 4.
        for (int i = 0; i < categories.size(); i++) {
            CategoryViewItem category = categories.get(i);
            for (int j = 0; j < category.items.size(); j++) {
                LandscapeItem item = category.items.get(j);
                boolean isSelectedItem = (pendingSelectionId == null && item.isDefault)
                        || (pendingSelectionId != null && Intrinsics.areEqual(pendingSelectionId, item.id));
                item.checked = isSelectedItem;
                if (isSelectedItem) {
                    selectedItem = item;
                    if (landscapeOrganizerParams.targetLandscapeId == null) {
                        found = true;
                    }
                }

                String targetId = landscapeOrganizerParams.targetLandscapeId;
                if (targetId != null && Intrinsics.areEqual(targetId, item.id)) {
                    positionIndex = j;
                    selectedCategoryIndex = i;
                    found = true;
                }

                if (found) {
                    break;
                }
            }
            if (found) {
                break;
            }
        }

        if (Config.isDebug) {
            for (int i = 0; i < categories.size(); i++) {
                CategoryViewItem category = categories.get(i);
                Log2.debug("LandscapeOrganizerViewModel", "onItemsLoaded: category=" + category.id + ", loaded="
                        + !category.loading + ", item count=" + category.items.size());
            }
        }

        // Later loads now expand non-native categories in the reset above.
        itemsLoaded = true;
        Map<String, CategoryViewItem> categoriesMap = this.repository.getCategoriesMap();
        if (categoriesMap == null) {
            throw new IllegalStateException("Required value was null.");
        }

        this.selectionController.setCategories(categoriesMap);
        boolean portrait = this.getApplication().getResources().getConfiguration().orientation == 1;
        CategoryViewItem nativeCategory = categoriesMap.get("native");
        if (nativeCategory == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // The native category is laid out horizontally in landscape orientation;
        // onConfigurationChanged keeps this in step afterwards.
        nativeCategory.horizontal = !portrait;
        Log2.info("LandscapeOrganizerViewModel", "onItemsLoaded: items loading finished in " + (System.currentTimeMillis() - startTime) + " ms");
        this.loadedState.setValue(Boolean.TRUE);
        // A file import still running keeps a "Please wait..." progress state instead of clearing
        // it.
        if (!FileSourceController.isBusy()) {
            this.progressLive.setValue(LoadingState.NONE);
        } else {
            this.progressLive.setValue(new LoadingState(true, "Please wait..."));
        }

        // Re-syncs the showcase state from the repository's current value, since the showcase
        // observer only fires on changes.
        LoadResult<List<CategoryViewItem>> showcaseResource =
                (LoadResult<List<CategoryViewItem>>) this.repository.getShowcaseRepository().getItemsState().get();
        ShowcaseState state = showcaseResource.isLoading() ? ShowcaseState.Companion.loading()
                : (showcaseResource.isError() ? ShowcaseState.Companion.error() : ShowcaseState.Companion.ready());
        this.showcaseState.setValue(state);
        if (!this.isRestoring && this.scrollPending) {
            this.performScrollAfterItemLoad(selectedCategoryIndex, positionIndex);
        }

        // The loaded checked item replaces the cover only when nothing or a placeholder is shown,
        // and only when its category holds no placeholder item.
        LandscapeItem current = this.selectedItem.get();
        boolean replaceCurrent = current == null ? true : current.isPlaceholder;
        if (selectedItem != null && replaceCurrent) {
            CategoryViewItem target = null;
            for (CategoryViewItem category : categories) {
                if (Intrinsics.areEqual(category.id, selectedItem.categoryId)) {
                    target = category;
                    break;
                }
            }

            LandscapeItem placeholder = null;
            if (target != null && target.items != null) {
                for (LandscapeItem item : target.items) {
                    if (item.isPlaceholder) {
                        placeholder = item;
                        break;
                    }
                }
            }

            if (placeholder == null) {
                this.publishLandscapeState(selectedItem);
            }
        }

        if (selectedItem != null) {
            this.updateTitle(selectedItem);
        }

        Log2.info("LandscapeOrganizerViewModel", "onItemsLoaded: finished in " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Handles the card opened with request code 16. Code 11 ends without reading data. Any other
     * code first takes an updated bindingPropItem, then code 12 stops, code 13 marks modified and
     * reloads the author category, and other codes select the returned item only when the intent
     * carries a data URI. A missing intent, extras or item throws IllegalStateException.
     */
    private final void onLandscapeCardResult(int resultCode, Intent data) {
        Log2.info("LandscapeOrganizerViewModel", "onLandscapeCardResult: " + resultCode);
        if (resultCode == 11) {
            return;
        }
        if (data == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Bundle cardBundle = data.getExtras();
        if (cardBundle == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (data.hasExtra("bindingPropItem")) {
            this.bindingPropItem = cardBundle.getInt("bindingPropItem");
        }

        if (resultCode == 12) {
            return;
        }

        if (resultCode == 13) {
            this.modified = true;
            this.restoreRandomCategory();
            return;
        }

        if (data.getData() != null) {
            if (data.getBooleanExtra("edited", false)) {
                this.modified = true;
            }

            Parcelable parcelable = data.getParcelableExtra("item");
            if (parcelable == null) {
                throw new IllegalStateException("Required value was null.");
            }

            LandscapeItem selected = (LandscapeItem) parcelable;
            // A card for the random category is resolved to the first item currently in that
            // category.
            if (Intrinsics.areEqual("random", selected.categoryId)) {
                CategoryViewItem category = this.repository.getCategory("random");
                if (category == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                selected = category.items.get(0);
            }

            this.processSelection(SelectedItem.factory.create(selected), 10);
            this.scrollToLandscapeItem(selected);
        }
    }

    private final void restoreRandomCategory() {
        this.repository.reloadCategory("author");
    }

    /**
     * Each call builds a new mediator with its own three sources: category states from this class,
     * from the selection controller and from the repository. Repository updates first run
     * applyPendingSelection, so restore completion and placeholder replacement happen before
     * observers see the state.
     */
    public final LiveData<CategoryState> getCategoryStateLive() {
        final MediatorLiveData<CategoryState> mediator = new MediatorLiveData<>();
        mediator.addSource(this.categoryStates, (Observer<CategoryState>) landscapeCategoryState -> mediator.setValue(landscapeCategoryState));
        mediator.addSource(this.selectionController.getCategoryStateLive(),
                (Observer<CategoryState>) landscapeCategoryState -> mediator.setValue(landscapeCategoryState));
        mediator.addSource(this.repository.getCategoryUpdateLive(), (Observer<CategoryState>) state -> {
            this.applyPendingSelection(state);
            mediator.setValue(state);
        });
        return mediator;
    }

    /**
     * Reloads only the edited item's category.
     */
    public final void onLandscapeEditedFromCategory(LandscapeItem landscapeViewItem) {
        Log2.info("LandscapeOrganizerViewModel", "onLandscapeEditedFromCategory:");
        this.repository.reloadCategory(landscapeViewItem.categoryId);
    }

    public final LiveData<DisposeState> getDisposeLive() {
        return this.disposeStateLive;
    }

    public final void onFileSourceClick() {
        this.fileController.open();
    }

    public final LiveData<CategoryEvent> getInstallEvents() {
        return this.installEvents;
    }

    public final void onLandscapeSelected(LandscapeItem landscapeItem) {
        this.scrollToLandscapeItem(landscapeItem);
        this.processSelection(SelectedItem.factory.create(landscapeItem), 10);
    }

    public final DragController getLandscapeOrganizerBrowser() {
        return this.dragController;
    }

    /**
     * The category is taken from the first item and used for the whole list.
     */
    public final void onDeletedFromCategory(List<? extends LandscapeItem> all) {
        if (all == null) {
            return;
        }

        Log2.info("LandscapeOrganizerViewModel", "onLandscapesDeletedFromCategory: count=" + all.size());
        this.repository.removeItems(all.get(0).categoryId, all);
    }

    public final MutableLiveData<CardState> getCardStateLive() {
        return this.cardStateLive;
    }

    /**
     * The tutorial page address gets the current language's URL code appended and is requested
     * with request code 10.
     */
    public final void onPhotoTutorialClick() {
        NavigationRequest request = new NavigationRequest(0, (Bundle) null, 3, (DefaultConstructorMarker) null);
        request.uri = Uri.parse("http://landscapes.example/tutorial/create_photo_landscape/"
                + Localization.getUrlLanguage(Localization.getCurrentLanguage()));
        request.requestCode = 10;
        this.cardEvents.setValue(request);
    }

    public final LiveData<Boolean> getDisposeState() {
        return this.disposeEvents;
    }

    /**
     * A long press starts selection mode only for selectable items while not already selecting;
     * true tells the caller the press was consumed.
     */
    public final boolean onItemLongClick(int categoryPosition, LandscapeItem viewItem) {
        OrganizerState state = this.getOrganizerStateLive().get();
        if (viewItem.isSelectable && !state.isSelectionMode) {
            this.selectionController.startSelection(categoryPosition, viewItem);
            return true;
        }
        return false;
    }

    public final LiveData<List<CategoryViewItem>> getCategoriesLive() {
        return this.repository.getCategoriesLive();
    }

    /**
     * Acts as a toggle: an open card is closed. Otherwise a fresh card opens; while the discovery
     * hint is visible both buttons get a fixed highlight color, and a pending highlight is marked
     * shown so it happens only once.
     */
    public final void onSaveClick() {
        CardState current = this.cardStateLive.getValue();
        if (current != null && current.isOpen) {
            current.isOpen = false;
            this.cardStateLive.setValue(current);
            return;
        }
        CardState card = this.createCardState();
        DisposeState disposeState = this.getDisposeLive().getValue();
        if (disposeState != null && disposeState.visible) {
            card.browseColor = -16667815;
            card.cameraColor = -16667815;
            if (disposeState.highlightPending) {
                disposeState.highlightPending = false;
                disposeState.highlightShown = true;
                this.disposeStateLive.setValue(disposeState);
            }
        }

        card.isOpen = true;
        this.cardStateLive.setValue(card);
    }

    public final OrganizerParams getParams() {
        return this.landscapeOrganizerParams;
    }

    /**
     * In selection mode the click only cancels selection. A category with more than 500 items is
     * sent as a new item carrying only its id and title, so the bundle does not hold the whole
     * list; smaller ones are copied.
     */
    public final void onMoreClick(CategoryViewItem item) {
        Log2.info("LandscapeOrganizerViewModel", "onMoreClick: " + item);
        if (this.selectionController.getState().get().isSelectionMode) {
            this.selectionController.cancelSelection();
            return;
        }
        CategoryViewItem category = item.items.size() > 500 ? new CategoryViewItem(item.id, item.title) : item.copy();

        OrganizerParams params = this.landscapeOrganizerParams;
        String locationId = params.getLocation().getResolvedId();
        Bundle bundle = CategoryItemsArgs.INSTANCE.createBundle(locationId, this.landscapeOrganizerParams.forLocation, category);
        // Debug builds log the parcel size of the original category item, not of the shell that is
        // sent.
        if (Config.isDebug) {
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(item, 0);
            byte[] bytes = parcel.marshall();
            parcel.recycle();
            Log2.info("LandscapeOrganizerViewModel", "onMoreClick: parcel size=" + bytes.length);
        }

        this.bundleEvents.dispatch(bundle);
    }

    public final EventDispatcher<CategoryViewItem> getCategoryItemsEvents() {
        return this.categoryItems;
    }

    /**
     * The ids are the ones publishLandscapeState includes: 1 and 256 open the card, the others go
     * to the drag controller's sky and edit actions. Nothing happens without a selected item.
     */
    public final void onOptionsItemSelected(int itemId) {
        Log2.info("LandscapeOrganizerViewModel", "onOptionsItemSelected: " + itemId);
        LandscapeItem item = this.selectedItem.get();
        if (item == null) {
            return;
        }

        if (itemId == 1 || itemId == 256) {
            this.sendLandscapeCard(item, null);
        } else if (itemId == 268435456) {
            this.dragController.cutSky();
        } else if (itemId == 65536) {
            this.dragController.editLandscape(item);
        } else if (itemId == 1048576) {
            this.dragController.openSkyEditor(item);
        } else if (itemId == 16777216) {
            this.dragController.retouchSky(item);
        }
    }

    public final EventDispatcher<Bundle> getBundleEvents() {
        return this.bundleEvents;
    }

    /**
     * Chooses among three restore paths. When storage access is required, a missing YoWindow
     * source resets storage and starts the wizard, a saved folder on the primary storage root
     * restores directly, and any other folder asks the screen for request code 13. Otherwise the
     * wizard runs if the author repository needs it, else the read permission decides between
     * restoring now and asking for permission.
     */
    public final void onRestoreUserItemsClick() {
        Log2.info("LandscapeOrganizerViewModel", "onRestoreUserItemsClick");
        LandscapeItemManager manager = HostApp.getInstance().getModel().getLandscapeManager();
        if (manager.isStorageAccessRequired()) {
            if (manager.getSource(LandscapeItemManager.LandscapeSourceKind.YOWINDOW) == null) {
                manager.resetStorage();
                Function1<? super StoragePermissionWizard.StoragePermissionMode, Unit> listener = this.resultListener;
                if (listener != null) {
                    listener.invoke(StoragePermissionWizard.StoragePermissionMode.RESTORATION);
                }
                return;
            }

            Uri storageUri = PreferenceStore.getUri("storageYoWindowFolder");
            if (storageUri == null) {
                throw new IllegalStateException("Required value was null.");
            }

            String storagePath = storageUri.toString();
            // The saved tree URI is decoded and its "tree/primary:/document/primary:" part
            // replaced with "root/primary" so it can be compared with the primary storage URI.
            Uri rootUri = Uri.parse(Uri.decode(storagePath).replace("tree/primary:/document/primary:",
                    "root/primary"));
            if (Intrinsics.areEqual(IntentUtils.getPrimaryStorageUri(this.getApplication()), rootUri)) {
                this.fileController.restoreFrom(storageUri);
                return;
            }

            NavigationRequest request = new NavigationRequest(0, (Bundle) null, 3, (DefaultConstructorMarker) null);
            request.requestCode = 13;
            this.cardEvents.setValue(request);
            return;
        }
        if (AuthorLandscapeRepository.INSTANCE.isStorageWizardRequired()) {
            Function1<? super StoragePermissionWizard.StoragePermissionMode, Unit> listener = this.resultListener;
            if (listener != null) {
                listener.invoke(StoragePermissionWizard.StoragePermissionMode.RESTORATION);
            }
            return;
        }
        if (AndroidPermissions.hasPermission(this.getApplication(), "android.permission.READ_EXTERNAL_STORAGE")) {
            this.requestRestore();
        } else {
            PermissionRequest request = this.createPermissionState();
            this.permissionLive.setValue(request);
        }
    }

    public final LiveData<PermissionRequest> getPermissionLive() {
        return this.permissionLive;
    }

    public final LiveData<LoadingState> getProgressLive() {
        return this.progressLive;
    }

    public final void onRetryShowcaseLoad() {
        Log2.info("LandscapeOrganizerViewModel", "onRetryShowcaseLoad");
        this.repository.getShowcaseRepository().loadMore();
    }

    public final LiveData<Boolean> getLoadedLive() {
        return this.loadedLive;
    }

    /**
     * Pairs with onViewCreated, which restores the drag and file controller state and the
     * commentOpened flag from the same bundle.
     */
    public final void onSaveInstanceState(Bundle outState) {
        this.dragController.saveInstanceState(outState);
        this.fileController.writeState(outState);
        outState.putBoolean("comment_opened", this.commentOpened);
    }

    public final LiveData<ResultData> getToolbarLive() {
        return this.toolbarLive;
    }

    /**
     * Cancels any pending dispose timer and reloads the random category when "#random" was
     * requested. Native items whose trial flags just changed are redrawn by their index, then the
     * cover is rechecked against the params.
     */
    public final void onShowFragment() {
        Log2.info("LandscapeOrganizerViewModel", "onShowFragment");
        ThreadController.assertMainThread();
        this.cancelDisposeTimer();
        if (Intrinsics.areEqual("#random", this.landscapeOrganizerParams.getLandscapeId())) {
            this.repository.reloadCategory("random");
        }

        CategoryViewItem nativeCategory = this.repository.getCategory("native");
        if (nativeCategory == null) {
            throw new IllegalStateException("Required value was null.");
        }

        for (int index = 0; index < nativeCategory.items.size(); index++) {
            LandscapeItem item = nativeCategory.items.get(index);
            // Only the native items that need a refresh are redrawn (an item whose info has not
            // come yet has no trial).
            if (item.info != null && NativeLandscapeRepository.Companion.updateTrialFlags(item)) {
                LandscapeItem landscapeViewItem = nativeCategory.items.get(index);
                CategoryChange change = CategoryChange.Companion.create(index, landscapeViewItem);
                this.categoryChanges.dispatch(change);
            }
        }

        this.checkSelectedLandscape();
    }

    public final LiveData<ShowcaseState> getShowcaseLive() {
        return this.showcaseState;
    }

    /**
     * Hiding the drawer clears the card state and hides a visible discovery hint; showing it
     * changes nothing.
     */
    public final void onDrawerVisibilityChanged(boolean visible) {
        if (!visible) {
            this.cardStateLive.setValue(null);
            DisposeState state = this.disposeStateLive.getValue();
            if (state != null && state.visible) {
                state.visible = false;
                this.disposeStateLive.setValue(state);
            }
        }
    }

    public final LiveData<ToastMessage> getMessageLive() {
        return this.messageEvents;
    }

    /**
     * The add-landscape card is hidden in selection-only mode.
     */
    public final void onAddLandscapeClick() {
        CardState card = this.createCardState();
        card.shown = !this.landscapeOrganizerParams.selectionOnly;
        this.cardStateLive.setValue(card);
    }

    public final LiveData<CategoryEvent> getDialogLive() {
        return this.dialogEvents;
    }

    public final void onTimerTick() {
        this.showPermissionHint();
    }

    /**
     * A pending action in the returned params reopens its card: commentOpened is reset first, then
     * applyPendingAction sets it again.
     */
    public final void onResultRestore(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        PendingAction action = OrganizerParams.Companion.fromBundle(bundle).pendingAction;
        if (action != null) {
            this.commentOpened = false;
            this.applyPendingAction(action);
        }
    }

    /**
     * Any pending action counts as a change. Otherwise the params are unchanged only when they do
     * not differ from the current ones, the host unlock state still matches the snapshot, the
     * target id is null or empty and no reload is forced. Example: same params with target "abc"
     * gives true.
     */
    public final boolean isParamsChanged(OrganizerParams params) {
        if (this.getParams().pendingAction != null) {
            return true;
        }
        boolean changed = true;
        HostModelState hostState = HostApp.getInstance().getModel().getHostState();
        if (!this.landscapeOrganizerParams.differsFrom(params) && this.isLargeScreen == hostState.isUnlocked()) {
            String targetId = params.targetLandscapeId;
            if ((targetId == null || targetId.length() == 0) && !params.forceReload) {
                changed = false;
            }
        }
        return changed;
    }

    /**
     * A denied wizard does nothing. Scoped storage restores through the restore controller, whose
     * finish reloads the categories; otherwise they are reloaded directly.
     */
    public final void onStorageWizardFinish(boolean granted) {
        Log2.info("LandscapeOrganizerViewModel", "onStorageWizardFinish: granted=" + granted);
        if (!granted) {
            return;
        }
        if (StorageAccess.isScoped(this.getApplication())) {
            this.restoreController.start();
            return;
        }
        this.requestRestore();
    }

    public final void onRestoreClick() {
        this.repository.reloadCategory("author");
    }

    /**
     * Expands every collapsed category and emits a state for each one so its view updates. Already
     * expanded categories emit nothing.
     */
    public final void markCategoriesViewed() {
        List<CategoryViewItem> categories = this.repository.getCategoriesLive().getValue();
        if (categories == null) {
            throw new IllegalStateException("Required value was null.");
        }
        for (int index = 0; index < categories.size(); index++) {
            CategoryViewItem category = categories.get(index);
            if (!category.expanded) {
                category.expanded = true;
                this.categoryStates.setValue(new CategoryState(category.id));
            }
        }
    }

    public final void onPause() {
        this.viewPending = true;
    }

    /**
     * The order matters: saved controller state is restored, bindingPropItem is derived, then
     * applyArguments sets the params that later steps read. The one-time listeners follow, then a
     * pending action's card unless one was already opened, and finally the cover check.
     */
    public final void onViewCreated(Bundle arguments, Bundle savedInstanceState) {
        Log2.info("LandscapeOrganizerViewModel", "onViewCreated: isPortrait=" + this.isPortrait());
        ++this.viewAttachCount;
        // Debug builds throw on a second attached view; other builds report it to diagnostics and
        // continue.
        if (this.viewAttachCount != 1) {
            if (Config.isDebug) {
                throw new IllegalStateException("Check failed.");
            }

            if (this.viewAttachCount > 1) {
                Diagnostics.INSTANCE.report(new IllegalStateException("More than one view attached to the model"));
            }
        }

        this.titleText.set(Localization.get("Landscape"));
        OrganizerParams params = OrganizerParams.Companion.fromBundle(arguments);
        if (savedInstanceState != null) {
            this.dragController.restoreInstanceState(savedInstanceState);
            this.fileController.readState(savedInstanceState);
            this.commentOpened = savedInstanceState.getBoolean("comment_opened", false);
        }

        this.bindingPropItem = 1;
        String locationId = params.getLocation().getId();
        if (locationId != null && !Intrinsics.areEqual("#global", locationId)) {
            this.bindingPropItem = 0;
        }

        this.applyArguments(arguments);
        if (!this.controllerListenersAdded) {
            this.selectionController.getInstallEvent().add((Function1<CategoryEvent, Unit>) event -> {
                installEvents.setValue(event);
                return Unit.INSTANCE;
            });
            this.selectionController.onProgress.add((Function1<Boolean, Unit>) inProgress -> {
                if (inProgress == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                progressLive.setValue(new LoadingState(inProgress.booleanValue()));
                return Unit.INSTANCE;
            });
        }
        this.selectionController.setBrowser(this.dragController);

        // In portrait, removing the currently selected landscape turns portraitState off before
        // the change is passed on to categoryChanges.
        Function1<CategoryChange, Unit> onItemChanged = change -> {
            if (change == null) {
                throw new IllegalStateException("Required value was null.");
            }
            if (portraitState.get().booleanValue() && change.isRemoved) {
                String changedId = change.item.id;
                LandscapeItem current = selectedItem.get();
                if (Intrinsics.areEqual(changedId, current == null ? null : current.id)) {
                    portraitState.set(Boolean.FALSE);
                }
            }
            categoryChanges.dispatch(change);
            return Unit.INSTANCE;
        };
        EventListener listener = EventListeners.create(onItemChanged);
        // A new listener is built on each call, but only the first call registers it with the
        // selection controller and the repository.
        if (!this.controllerListenersAdded) {
            this.controllerListenersAdded = true;
            this.getSelectionController().onItemChanged.addListener(listener);
            this.repository.onItemUpdated.addListener(listener);
        }
        if (!this.commentOpened) {
            PendingAction pendingAction = params.pendingAction;
            if (pendingAction != null) {
                this.applyPendingAction(pendingAction);
            }
        }

        this.checkSelectedLandscape();
    }

    public final void loadCategories() {
        Log2.info("LandscapeOrganizerViewModel", "loadCategories");
        ThreadController.assertMainThread();
        this.repository.load();
    }

    /**
     * Pairs with the counter increment in onViewCreated.
     */
    public final void onViewDestroyed() {
        Log2.info("LandscapeOrganizerViewModel", "onViewDestroyed");
        --this.viewAttachCount;
    }

    public final void onLandscapeAction(NavigationRequest state) {
        this.selectionController.processAction(state);
    }

    public final void onResume() {
        this.showPermissionHint();
    }

    public final void onRetryClick() {
        this.onSaveClick();
    }

    /**
     * Back closes the open card first, then a visible discovery hint. Otherwise it reports a
     * result without a selection using code 11. It always returns true, so the caller never
     * handles back itself.
     */
    public final boolean onBackPressed() {
        CardState cardState = this.cardStateLive.getValue();
        if (cardState != null && cardState.isOpen) {
            cardState.isOpen = false;
            this.cardStateLive.setValue(cardState);
            this.disposeStateLive.setValue(new DisposeState(false));
            return true;
        }
        DisposeState disposeState = this.disposeStateLive.getValue();
        if (disposeState != null && disposeState.visible) {
            disposeState.visible = false;
            this.disposeStateLive.setValue(disposeState);
            return true;
        }
        this.processSelection(null, 11);
        return true;
    }

    public final void onBrowseClick() {
        Log2.info("LandscapeOrganizerViewModel", "onBrowseClick");
        NavigationRequest request = new NavigationRequest(0, (Bundle) null, 3, (DefaultConstructorMarker) null);
        request.requestCode = 4;
        this.cardEvents.setValue(request);
    }

    /**
     * Opening the camera during discovery hides the hint and logs an analytics event.
     */
    public final void onCameraClick() {
        if (this.dragController.isDiscoveryActive()) {
            this.hideCameraState();
            Analytics.INSTANCE.logEvent("lo_discovery_open_camera", null);
        }

        this.dragController.openCamera();
    }

    /**
     * portraitState is true only in portrait outside selection-only mode. A non-empty author
     * category is refreshed. The native category is refreshed only when its layout direction
     * actually changes, and in that case a visible hint is re-posted as a new visible state.
     */
    public final void onConfigurationChanged() {
        Log2.info("LandscapeOrganizerViewModel", "onConfigurationChanged");
        boolean portrait = this.isPortrait();
        this.portraitState.set(portrait && !this.getParams().selectionOnly);

        Map<String, CategoryViewItem> categories = this.repository.getCategoriesMap();
        CategoryViewItem authorCategory = categories.get("author");
        Collection<LandscapeItem> authorItems = authorCategory == null ? null : authorCategory.items;
        if (authorItems == null ? false : !authorItems.isEmpty()) {
            CategoryState authorCategoryState = new CategoryState("author");
            authorCategoryState.refresh = true;
            this.categoryStates.setValue(authorCategoryState);
        }

        boolean horizontal = !this.isPortrait();
        CategoryViewItem nativeCategoryItem = categories.get("native");
        if (nativeCategoryItem == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (nativeCategoryItem.horizontal == horizontal) {
            return;
        }
        nativeCategoryItem.horizontal = horizontal;
        CategoryState nativeCategoryState = new CategoryState(nativeCategoryItem.id);
        nativeCategoryState.refresh = true;
        this.categoryStates.setValue(nativeCategoryState);
        DisposeState disposeState = this.disposeStateLive.getValue();
        if (disposeState != null && disposeState.visible) {
            this.disposeStateLive.setValue(new DisposeState(true));
        }
    }

    /**
     * In selection mode the tap cancels selection. A placeholder cover does nothing, and a
     * random-category cover opens the card for the repository's current random item.
     */
    public final void onCoverClick() {
        Log2.info("LandscapeOrganizerViewModel", "onCoverClick:");
        if (this.selectionController.getState().get().isSelectionMode) {
            this.selectionController.cancelSelection();
            return;
        }
        LandscapeItem item = this.selectedItem.get();
        if (item == null) {
            return;
        }
        if (item.isPlaceholder) {
            return;
        }

        if (Intrinsics.areEqual("random", item.categoryId)) {
            item = this.repository.getRandomItem();
            if (item == null) {
                throw new IllegalStateException("Required value was null.");
            }
        }

        this.sendLandscapeCard(item, null);
    }

    /**
     * Sets the discovery-hint state to not visible.
     */
    public final void hideProgress() {
        this.disposeStateLive.setValue(new DisposeState(false));
    }

    public final void onMenuClick() {
        this.selectionController.showMenu();
    }

    public final void onDestroyFragment() {
        Log2.info("LandscapeOrganizerViewModel", "onDestroyFragment");
        ThreadController.assertMainThread();
        this.cancelDisposeTimer();
    }

    /**
     * Browsing for a photo during discovery hides the hint and logs an analytics event.
     */
    public final void onBrowseForPhotoClick() {
        if (this.dragController.isDiscoveryActive()) {
            this.hideCameraState();
            Analytics.INSTANCE.logEvent("lo_discovery_browse_for_photo", null);
        }

        this.dragController.browseForPhoto();
    }

    /**
     * Routes results by request code: 2, 3, 7 and 9 go to the drag controller, 4 to file browsing,
     * 6 to selection deletion and 16 to the landscape card. Code 12 runs both the restore-file
     * handler and the file controller. Code 13 requires a stored storage folder URI and throws
     * without one.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
            case 3:
            case 7:
            case 9:
                this.dragController.handleActivityResult(requestCode, resultCode, data);
                break;
            case 4:
                this.onBrowseFileResult(resultCode, data);
                break;
            case 6:
                this.selectionController.onDeleteResult();
                break;
            case 11:
                this.onRestoreFileResult(resultCode, data);
                break;
            case 12:
                this.onRestoreFileResult(resultCode, data);
                this.fileController.processActivityResult(requestCode, resultCode, data);
                break;
            case 13:
                if (PreferenceStore.getUri("storageYoWindowFolder") == null) {
                    throw new IllegalStateException("Storage uri is null");
                }
                this.fileController.processActivityResult(requestCode, resultCode, data);
                break;
            case 16:
                this.onLandscapeCardResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Detaches the observers the constructor attached to the controllers and the repository,
     * releases the controllers, clears the repository and stops the dispose timer.
     */
    @Override
    protected void onCleared() {
        this.categoryChanges.removeAll();
        this.titleText.removeAll();
        this.categoryState.removeAll();
        this.selectedItem.removeAll();
        this.categoryItems.removeAll();
        this.bundleEvents.removeAll();
        this.dragController.getAuthorResultLive().removeObserver(this.authorObserver);
        this.dragController.dispose();
        this.fileController.getUriLive().removeObserver(this.uriObserver);
        this.dragController.onRestore.unsubscribe(this.restoreListener);
        this.selectionController.release();
        this.repository.getCategoriesLive().removeObserver(this.categoriesObserver);
        this.repository.getShowcaseRepository().getItemsState().remove(this.showcaseObserver);
        this.repository.clear();
        this.restoreController.cancel();
        this.cancelDisposeTimer();
        this.modelState.removeAll();
    }

    /**
     * Parses the params once, pushes them to the repository and controllers, and seeds the pending
     * selection; must precede any call that reads getParams.
     */
    public final void applyArguments(Bundle arguments) {
        this.landscapeOrganizerParams = OrganizerParams.Companion.fromBundle(arguments);
        this.applyParams(this.landscapeOrganizerParams);
        this.storeSelection(this.landscapeOrganizerParams);
    }

    /**
     * Starts the ten-minute dispose timer; onShowFragment cancels it if the screen returns first.
     */
    public final void onHideFragment() {
        Log2.info("LandscapeOrganizerViewModel", "onHideFragment");
        ThreadController.assertMainThread();
        this.startDisposeTimer();
    }

    public final void onStop() {
        this.viewPending = true;
    }

    /**
     * The callback restores only when the first grant result is 0
     * (PackageManager.PERMISSION_GRANTED); an empty or denied result does nothing. Request code
     * 123 identifies this request.
     */
    public final PermissionRequest createPermissionState() {
        PermissionRequest request = new PermissionRequest(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
        request.requestCode = 123;
        request.rationale = Localization.get("A permission required to open files");
        request.callback = new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0) {
                    return;
                }
                if (grantResults[0] != 0) {
                    return;
                }
                requestRestore();
            }
        };
        return request;
    }

    public final void setPermissionApi(PermissionApi permissionApi) {
        this.permissionApi = permissionApi;
    }

    /**
     * Reports a result without a selection using code 12, then sends a CategoryEvent built with
     * false to the dialog stream.
     */
    public final void onInstallFullVersionClick() {
        Log2.info("LandscapeOrganizerViewModel", "onInstallFullVersionClick:");
        this.processSelection(null, 12);
        this.dialogEvents.setValue(new CategoryEvent(false));
    }

    public final SelectionController getSelectionController() {
        return this.selectionController;
    }

    /**
     * In selection mode the click toggles the item. With select-on-click, a premium item on a
     * locked host shows a dialog instead. Without select-on-click and outside selection-only mode,
     * the item's card opens, with random items resolved first; every other case selects the item
     * directly with code 10.
     */
    public final void onItemClick(int categoryPosition, LandscapeItem item) {
        Log2.info("LandscapeOrganizerViewModel", "onItemClick: " + item);
        if (this.getOrganizerStateLive().get().isSelectionMode) {
            this.selectionController.toggleItem(categoryPosition, item);
            return;
        }
        HostModelState hostState = HostApp.getInstance().getModel().getHostState();
        boolean isPaid = item.premium && !hostState.isUnlocked();
        boolean selectOnClick = Constants.selectOnClick;
        if (selectOnClick && isPaid) {
            this.dialogEvents.setValue(new CategoryItemEvent(true, item.id));
            return;
        }

        if (!selectOnClick && !this.getParams().selectionOnly) {
            if (Intrinsics.areEqual("random", item.categoryId)) {
                item = this.repository.getRandomItem();
                if (item == null) {
                    throw new IllegalStateException("Required value was null.");
                }
            }

            this.sendLandscapeCard(item, null);
        } else {
            this.processSelection(SelectedItem.factory.create(item), 10);
        }
    }

    public final ObservableValue<OrganizerState> getOrganizerStateLive() {
        return this.selectionController.getState();
    }

    public final LiveData<NavigationRequest> getCardEventsLive() {
        return this.cardEvents;
    }

    public final LiveData<Boolean> getLoadedStateLive() {
        return this.loadedState;
    }

    public final LiveData<ScrollRequest> getScrollLive() {
        return this.scrollEvents;
    }

    public final LiveData<Integer> getTabLive() {
        return this.tabEvents;
    }

    /**
     * Forwards the dispose timer's tick to onDisposeTimeTick.
     */
    private final class DisposeTimerListener implements EventListener<Event> {
        @Override
        public void onEvent(Event event) {
            onDisposeTimeTick();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Selection record passed through processSelection. sourceCategory holds the title the factory
     * copies from the item, and selected mirrors the item's new flag until updateCategoryItem
     * clears it.
     */
    private static final class SelectedItem {
        public static final Factory factory = new Factory(null);

        private boolean selected;
        private String id;
        private String category;
        private final String sourceCategory;

        public SelectedItem(String id, String category, String sourceCategory) {
            this.id = id;
            this.category = category;
            this.sourceCategory = sourceCategory;
        }

        public final String getCategory() {
            return category;
        }

        public final String getId() {
            return id;
        }

        public final String getSourceCategory() {
            return sourceCategory;
        }

        public final boolean isSelected() {
            return selected;
        }

        public final void setSelected(boolean selected) {
            this.selected = selected;
        }

        public static final class Factory {

            private Factory() {
            }

            /**
             * Copies the item's id, category and title, and marks the record selected when the
             * item is flagged new, so updateCategoryItem redraws that item.
             */
            public final SelectedItem create(LandscapeItem viewItem) {
                SelectedItem selectedItem = new SelectedItem(viewItem.id, viewItem.categoryId, viewItem.title);
                selectedItem.setSelected(viewItem.isNew);
                return selectedItem;
            }

            public Factory(DefaultConstructorMarker marker) {
                this();
            }
        }
    }
}
