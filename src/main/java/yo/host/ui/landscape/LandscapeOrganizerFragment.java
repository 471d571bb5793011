/*
 * Every change from the view model, whether through LiveData or its own event lists, ends in
 * showCategories. It rebuilds two parallel lists: rows holds the objects and rowTitles the text
 * the ArrayAdapter shows, so a click at a position reads rows at the same index. navigate turns
 * screen requests into intents. Each result comes back through onActivityResult: first to the
 * shared result controller, then to the category screen, then to the model with mapped codes.
 * Listeners added in onViewCreated come off in onDestroyView, since the model outlives the view.
 * The host activity must be LandscapeOrganizerActivity.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import app.platform.IntentUtils;
import kotlin.Unit;
import rs.lib.mp.Log2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventListeners;
import rs.lib.mp.locale.Localization;
import yo.app.ActivityResultController;
import yo.app.PermissionUiController;
import yo.host.HostApp;
import yo.host.StoragePermissionWizard;
import yo.host.billing.PurchaseLauncher;
import yo.host.ui.PaidFeatureOffer;
import yo.host.ui.landscape.card.LandscapeCard;
import yo.host.ui.landscape.categoryitems.CategoryItemsActivity;
import yo.host.ui.landscape.controller.DragController;
import yo.host.ui.landscape.controller.SelectionController;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.organizer.model.CategoryEvent;
import yo.host.ui.landscape.organizer.model.CategoryItemEvent;
import yo.host.ui.landscape.organizer.model.data.CardState;
import yo.host.ui.landscape.organizer.model.data.DisposeState;
import yo.host.ui.landscape.organizer.model.NavigationRequest;
import yo.host.ui.landscape.organizer.model.OrganizerState;
import yo.host.ui.landscape.organizer.model.PermissionRequest;
import yo.host.ui.landscape.organizer.model.data.ResultData;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;

/**
 * The landscape organizer's screen: the categories of [LandscapeOrganizerViewModel] with their
 * cards (a row per visible card, and a row that opens all the cards of a category), the screens
 * the model asks for (card, pickers, camera, editor, tutorial, a category's cards), its messages,
 * permission requests and the storage wizard, the selected landscape's menu, and the selection of
 * the user's cards to delete (a long click); the model's result ends the organizer's activity.
 * A locked landscape's card offers the full version, whose choice opens the purchase screen; my
 * landscapes' row asks for the storage permission until it is granted. While the model's
 * discovery hint is visible, it is the list's first row.
 */
public class LandscapeOrganizerFragment extends Fragment {
    /** The request code of a category's "all items" screen. */
    public static final int RC_CATEGORY_ITEMS = 20;

    /**
     * Created in onViewCreated, so null before the first view. The menu, onDestroy and
     * onSaveInstanceState check for that.
     */
    private LandscapeOrganizerViewModel viewModel;
    /**
     * Row i of the list is rows[i], shown as rowTitles[i]. Only showCategories changes the two
     * lists, and it always clears and fills them together.
     */
    private final List<Object> rows = new ArrayList<>();
    private final List<String> rowTitles = new ArrayList<>();
    /**
     * Built over rowTitles itself, so a rebuild only needs notifyDataSetChanged.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Shared with the storage wizard; it sees every activity result before the fragment's own
     * handling.
     */
    private final ActivityResultController activityResultController = new ActivityResultController();
    private final PermissionUiController permissionUiController = new PermissionUiController(this);
    private StoragePermissionWizard storageWizard;
    /**
     * The last offer shown; finishWith reads its tab when the full version is asked for.
     */
    private PaidFeatureOffer offer;
    /**
     * Kept so onDestroyView can remove exactly these listeners from the model.
     */
    private EventListener<Bundle> bundleListener;
    private EventListener<OrganizerState> organizerStateListener;
    /**
     * Registered with observeForever, so it acts even while the fragment is stopped, and it is
     * removed in onDestroyView. A true value cancels the organizer unless the activity is already
     * finishing.
     */
    private final androidx.lifecycle.Observer<Boolean> disposeObserver = dispose -> {
        Activity activity = getActivity();
        if (Boolean.TRUE.equals(dispose) && activity != null && !activity.isFinishing()) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    };

    /** The organizer's result codes for an activity result: 10 done, 11 cancelled. */
    public static int mapResultCode(int resultCode) {
        // RESULT_OK (-1) becomes 10, RESULT_CANCELED (0) becomes 11, and any other code, for
        // example 5, passes through unchanged.
        if (resultCode == Activity.RESULT_OK) {
            return 10;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            return 11;
        }
        return resultCode;
    }

    public LandscapeOrganizerViewModel getViewModel() {
        return viewModel;
    }

    public StoragePermissionWizard getStorageWizard() {
        return storageWizard;
    }

    /** The selected landscape's menu options (the model's ids) and their titles. */
    private static final int[] MENU_IDS = {1, 65536, 1048576, 16777216, 268435456};
    /**
     * Ids of the two fixed menu options this fragment adds itself.
     */
    static final int MENU_ADD_LANDSCAPE = 100;
    static final int MENU_RESTORE = 101;
    /**
     * Paired by index with MENU_IDS. The index also sets the menu order, and a title from the
     * model's state wins over these.
     */
    private static final String[] MENU_TITLES = {"Open", "Edit", "Sky", "Retouch", "Cut the sky yourself"};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's menu callbacks are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The menu can be built before the view and its model exist; it stays empty until a later
        // invalidation.
        if (viewModel == null) {
            return;
        }
        OrganizerState selection = viewModel.getOrganizerStateLive().get();
        // Selection mode replaces the whole menu with Delete, enabled only as the model's state
        // allows.
        if (selection.isSelectionMode) {
            MenuItem delete = menu.add(Menu.NONE, SelectionController.ACTION_DELETE, 0, Localization.get("Delete"));
            delete.setEnabled(selection.isEnabled(SelectionController.ACTION_DELETE));
            return;
        }
        CardState card = viewModel.getCardStateLive().getValue();
        if (card != null && card.shown) {
            menu.add(Menu.NONE, MENU_ADD_LANDSCAPE, 0, Localization.get("Add landscape"));
        }
        if (!viewModel.getParams().selectionOnly) {
            menu.add(Menu.NONE, MENU_RESTORE, 0, Localization.get("Restore"));
        }
        // The options come from categoryState, which is a different state from the selection one
        // above; ids it doesn't hold are left out.
        OrganizerState state = viewModel.categoryState.get();
        for (int i = 0; i < MENU_IDS.length; i++) {
            int id = MENU_IDS[i];
            if (!state.itemIds.has(id)) {
                continue;
            }
            String title = state.getTitles().get(id);
            MenuItem item = menu.add(Menu.NONE, id, i, title != null ? title : Localization.get(MENU_TITLES[i]));
            item.setEnabled(state.isEnabled(id));
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Delete counts only in selection mode; otherwise the id falls through to the checks
        // below.
        if (item.getItemId() == SelectionController.ACTION_DELETE && viewModel.getOrganizerStateLive().get().isSelectionMode) {
            viewModel.onLandscapeAction(new NavigationRequest(SelectionController.ACTION_DELETE, null));
            return true;
        }
        if (item.getItemId() == MENU_ADD_LANDSCAPE) {
            viewModel.onSaveClick();
            return true;
        }
        if (item.getItemId() == MENU_RESTORE) {
            viewModel.onRestoreUserItemsClick();
            return true;
        }
        // Any of the model's option ids goes back to the model unchanged.
        for (int id : MENU_IDS) {
            if (id == item.getItemId()) {
                viewModel.onOptionsItemSelected(id);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rowTitles);
        list.setAdapter(adapter);
        // The position indexes rows, which works because rows and rowTitles always have the same
        // length.
        list.setOnItemClickListener((parent, view, position, id) -> onRowClick(rows.get(position)));
        // Only card rows take a long click; other rows return false, which leaves the event
        // unhandled.
        list.setOnItemLongClickListener((parent, view, position, id) -> rows.get(position) instanceof LandscapeItem
                && onItemLongClick((LandscapeItem) rows.get(position)));
        return list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the fragment, so the same model survives a configuration change while the view
        // and its listeners are made anew.
        viewModel = new ViewModelProvider(this).get(LandscapeOrganizerViewModel.class);
        // The model asks for the storage wizard through this callback; a wizard already running is
        // replaced.
        viewModel.resultListener = mode -> {
            startStorageWizard(mode);
            return Unit.INSTANCE;
        };
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        // Arguments and saved state reach the model before any observer is added.
        viewModel.onViewCreated(arguments, savedInstanceState);
        viewModel.titleText.add(EventListeners.create((String title) -> {
            requireActivity().setTitle(title);
            return Unit.INSTANCE;
        }));
        viewModel.categoryState.add(EventListeners.create((OrganizerState state) -> {
            requireActivity().invalidateOptionsMenu();
            return Unit.INSTANCE;
        }));
        // Each organizer state change redraws both the menu and the rows, so the [x] marks and the
        // Delete option match the new state.
        organizerStateListener = EventListeners.create((OrganizerState state) -> {
            requireActivity().invalidateOptionsMenu();
            showCategories(viewModel.getCategoriesLive().getValue());
            return Unit.INSTANCE;
        });
        viewModel.getOrganizerStateLive().add(organizerStateListener);
        viewModel.getCategoriesLive().observe(getViewLifecycleOwner(), this::showCategories);
        // While the category state is loading, the rows are left as they are.
        viewModel.getCategoryStateLive().observe(getViewLifecycleOwner(), state -> {
            List<CategoryViewItem> categories = viewModel.getCategoriesLive().getValue();
            if (categories != null && !state.isLoading) {
                showCategories(categories);
            }
        });
        // A result from the toolbar LiveData ends the organizer through finishWith.
        viewModel.getToolbarLive().observe(getViewLifecycleOwner(), this::finishWith);
        viewModel.getCardEventsLive().observe(getViewLifecycleOwner(), this::navigate);
        viewModel.getCardStateLive().observe(getViewLifecycleOwner(), this::showAddCard);
        // The hint's visibility decides whether the hint row leads the list, so a change redraws
        // the rows.
        viewModel.getDisposeLive().observe(getViewLifecycleOwner(), hint -> showCategories(viewModel.getCategoriesLive().getValue()));
        // the card that adds a landscape, closed until the menu opens it
        viewModel.onAddLandscapeClick();
        // The message's length flag picks a long toast over a short one.
        viewModel.getMessageLive().observe(getViewLifecycleOwner(), message ->
                Toast.makeText(requireContext(), message.text, message.length ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
        viewModel.getPermissionLive().observe(getViewLifecycleOwner(), request ->
                permissionUiController.requestPermission(request.permissions, request.requestCode, request.callback));
        viewModel.getDialogLive().observe(getViewLifecycleOwner(), this::showOffer);
        // Install events become yes/no dialogs through showDialog.
        viewModel.getInstallEvents().observe(getViewLifecycleOwner(), this::showDialog);
        // hidden for the dispose time, the organizer is let go (cancelled)
        viewModel.getDisposeState().observeForever(disposeObserver);
        // Opens all the cards of a category for a result; the chosen card comes back through
        // onActivityResult under RC_CATEGORY_ITEMS.
        bundleListener = EventListeners.create((Bundle bundle) -> {
            Intent intent = new Intent(requireContext(), CategoryItemsActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, RC_CATEGORY_ITEMS);
            return Unit.INSTANCE;
        });
        viewModel.getBundleEvents().add(bundleListener);
        viewModel.loadCategories();
    }

    @Override
    public void onStart() {
        super.onStart();
        viewModel.onShowFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewModel.onConfigurationChanged();
    }

    @Override
    public void onPause() {
        viewModel.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        // The model hears the stop and then the hide, the counterpart of onShowFragment in
        // onStart, both before super.
        viewModel.onStop();
        viewModel.onHideFragment();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The model is null if the view was never created.
        if (viewModel != null) {
            viewModel.onDestroyFragment();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The model outlives the view, so everything added in onViewCreated comes off here; the
        // two event lists are emptied whole with removeAll.
        viewModel.getBundleEvents().remove(bundleListener);
        viewModel.getOrganizerStateLive().remove(organizerStateListener);
        viewModel.getDisposeState().removeObserver(disposeObserver);
        viewModel.titleText.removeAll();
        viewModel.categoryState.removeAll();
        // A running wizard is cancelled and dropped, so the next view starts without one.
        if (storageWizard != null) {
            storageWizard.cancel();
            storageWizard = null;
        }
        viewModel.onViewDestroyed();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewModel != null) {
            viewModel.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The storage wizard's results are claimed first, and anything it claims goes no further.
        if (activityResultController.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == RC_CATEGORY_ITEMS) {
            // A cancelled screen or a missing "item" extra leaves the current choice as it is.
            LandscapeItem item = resultCode == Activity.RESULT_OK && data != null ? data.getParcelableExtra("item") : null;
            if (item == null) {
                return;
            }
            if (item.premium && !HostApp.getInstance().getModel().getHostState().isUnlocked()) {
                // locked here too: the organizer's click offers the full version, nothing is chosen
                viewModel.onItemClick(categoryPosition(item), item);
            } else {
                // A free card, or any card once the app is unlocked, is chosen directly without
                // going through the click path.
                viewModel.onLandscapeSelected(item);
            }
            return;
        }
        // Other results reach the model with their codes mapped by mapResultCode.
        viewModel.onActivityResult(requestCode, mapResultCode(resultCode), data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission answers go to the controller that made the request.
        permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean onBackPressed() {
        // Back first leaves selection mode. Otherwise the model decides, and false lets the
        // activity handle Back.
        if (viewModel.getOrganizerStateLive().get().isSelectionMode) {
            viewModel.getSelectionController().cancelSelection();
            return true;
        }
        return viewModel.onBackPressed();
    }

    /** A long click on one of the user's cards starts selecting cards to delete. */
    public boolean onItemLongClick(LandscapeItem item) {
        // The card goes to the model with its category's index; the model decides whether
        // selection starts.
        return viewModel.onItemLongClick(categoryPosition(item), item);
    }

    /**
     * The index of the item's category in the current list, found by id. With no list or no match
     * it is 0, so an item whose category isn't loaded yet maps to the first category.
     */
    private int categoryPosition(LandscapeItem item) {
        List<CategoryViewItem> categories = viewModel.getCategoriesLive().getValue();
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).id.equals(item.categoryId)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /** A card row chooses (or opens) the landscape; a category row opens all its cards. */
    public void onItemClick(LandscapeItem item) {
        // a disabled card is not chosen; a locked one offers the full version
        if (!item.enabled && !item.premium) {
            return;
        }
        viewModel.onItemClick(categoryPosition(item), item);
    }

    private void onRowClick(Object row) {
        if (row instanceof LandscapeItem) {
            onItemClick((LandscapeItem) row);
        } else if (row instanceof CategoryViewItem) {
            CategoryViewItem category = (CategoryViewItem) row;
            // showCategories lists an empty category only when it needs the storage permission, so
            // clicking it asks for that permission instead of opening the category.
            if (category.items.isEmpty()) {
                PermissionRequest request = viewModel.createPermissionState();
                permissionUiController.requestPermission(request.permissions, request.requestCode, request.callback);
                return;
            }
            viewModel.onMoreClick(category);
        }
    }

    private void showCategories(List<CategoryViewItem> categories) {
        if (categories == null) {
            return;
        }
        // Read before the rebuild so that selected cards get the [x] mark.
        List<LandscapeItem> selected = viewModel.getSelectionController().getSelectedItems();
        rows.clear();
        rowTitles.clear();
        DisposeState hint = viewModel.getDisposeLive().getValue();
        if (hint != null && hint.visible) {
            // the discovery hint on top, until the first Back or the add card hides it
            rows.add(hint);
            // The hint row's object is the DisposeState itself, which both onRowClick and the long
            // click ignore.
            rowTitles.add(Localization.get("Make a landscape from your own photo."));
        }
        for (CategoryViewItem category : categories) {
            if (category.items.isEmpty()) {
                // my landscapes wait for the storage permission: their row asks for it
                if (category.isPermissionRequired) {
                    rows.add(category);
                    rowTitles.add(category.title);
                }
                continue;
            }
            // A category's title counts all its items, hidden and placeholder ones included: 12
            // items with 2 hidden show "Nature (12)" above 10 card rows.
            rows.add(category);
            rowTitles.add(category.title + " (" + category.items.size() + ")");
            for (LandscapeItem item : category.items) {
                if (!item.visible || item.isPlaceholder) {
                    continue;
                }
                rows.add(item);
                // Selected beats checked: a selected card reads "[x] Nature: Forest", a checked
                // one "* Nature: Forest", and others carry no mark.
                rowTitles.add((selected.contains(item) ? "[x] " : item.checked ? "* " : "") + category.title + ": " + item.title);
            }
        }
        // The adapter exists only once onCreateView has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Opens the screen a request names (by its request code). */
    private void navigate(NavigationRequest request) {
        Intent intent;
        // The request code names the screen; an unknown code is logged and nothing opens.
        switch (request.requestCode) {
            case DragController.RC_CAMERA:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, request.uri);
                // The camera app writes the photo to the request's uri, so it gets write access to
                // that uri.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                break;
            case DragController.RC_PHOTO:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                break;
            case 4:
                intent = IntentUtils.createOpenDocumentIntent();
                break;
            case DragController.RC_EDITOR:
            case DragController.RC_EDIT_LANDSCAPE:
                intent = new Intent();
                intent.setClassName(requireContext(), DragController.EDITOR_CLASS);
                intent.setData(request.uri);
                break;
            case 10:
                intent = new Intent(Intent.ACTION_VIEW, request.uri);
                break;
            case 13:
                intent = IntentUtils.createOpenDocumentTreeIntent2();
                break;
            case 16:
                intent = new Intent(requireContext(), LandscapeCard.class);
                break;
            default:
                Log2.warn("LandscapeOrganizerFragment: unknown request " + request.requestCode);
                return;
        }
        // The request's extras go onto every kind of intent.
        if (request.extras != null) {
            intent.putExtras(request.extras);
        }
        try {
            // Code 10 opens a view with no result; every other code comes back to onActivityResult
            // under its own code.
            if (request.requestCode == 10) {
                startActivity(intent);
            } else {
                startActivityForResult(intent, request.requestCode);
            }
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, a short error toast appears instead of a crash.
            Toast.makeText(requireContext(), Localization.get("Error"), Toast.LENGTH_SHORT).show();
        }
    }

    private void startStorageWizard(StoragePermissionWizard.StoragePermissionMode mode) {
        // Only one wizard runs at a time: a new request cancels the old one.
        if (storageWizard != null) {
            storageWizard.cancel();
        }
        StoragePermissionWizard wizard = new StoragePermissionWizard(this, activityResultController);
        wizard.resultEvent.add(EventListeners.create((StoragePermissionWizard.StoragePermissionResult result) -> {
            // The field is cleared before the model hears the result, and any result other than OK
            // counts as a failure.
            storageWizard = null;
            viewModel.onStorageWizardFinish(result == StoragePermissionWizard.StoragePermissionResult.OK);
            return Unit.INSTANCE;
        }));
        storageWizard = wizard;
        wizard.start(mode);
    }

    /** The open card's ways to add a landscape: the camera, a photo, a file, the tutorial. */
    private void showAddCard(CardState card) {
        // The menu's add option depends on the card, so every card change rebuilds the menu, even
        // when no dialog follows.
        requireActivity().invalidateOptionsMenu();
        if (card == null || !card.shown || !card.isOpen) {
            return;
        }
        // titles and actions are filled in step, so the tapped index picks its action; the
        // tutorial entry is always last.
        List<String> titles = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (card.cameraEnabled) {
            titles.add(Localization.get("Camera"));
            actions.add(viewModel::onCameraClick);
        }
        if (card.browseEnabled) {
            titles.add(Localization.get("Photo"));
            actions.add(viewModel::onBrowseForPhotoClick);
        }
        if (card.canBrowseFiles) {
            titles.add(Localization.get("Landscape file"));
            actions.add(viewModel::onBrowseClick);
        }
        titles.add(Localization.get("How to make a photo landscape"));
        actions.add(viewModel::onPhotoTutorialClick);
        new AlertDialog.Builder(requireContext())
                .setTitle(Localization.get("Add landscape"))
                .setItems(titles.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .setOnDismissListener(d -> {
                    // closed by a choice or by Back: the card closes too
                    if (card.isOpen) viewModel.onBackPressed();
                })
                .show();
    }

    /** The full version's offer for a locked landscape; its button asks for the full version. */
    private void showOffer(CategoryEvent event) {
        // Any earlier offer is closed first, so at most one shows at a time; an event without the
        // flag only closes it.
        if (offer != null && offer.getDialog() != null) {
            offer.getDialog().dismiss();
        }
        offer = null;
        if (!(event instanceof CategoryItemEvent) || !event.flag) {
            return;
        }
        // the card's own title: a server landscape has no manifest before it is downloaded
        String landscapeId = ((CategoryItemEvent) event).landscapeId;
        // The first card with the landscape's id gives the name; with no such card, the generic
        // title is used.
        String title = null;
        for (CategoryViewItem category : viewModel.getCategoriesLive().getValue()) {
            for (LandscapeItem item : category.items) {
                if (title == null && landscapeId.equals(item.id)) title = item.title;
            }
        }
        title = title != null ? title : Localization.get("Landscape");
        // Its tab, 1, is read back by finishWith when the purchase screen opens.
        offer = new PaidFeatureOffer(requireActivity(), Localization.get("Unlock landscape"),
                Localization.format("\"{0}\" landscape is a part of Full Version.", title), 1);
        offer.setCallback(() -> {
            viewModel.onInstallFullVersionClick();
            return Unit.INSTANCE;
        });
    }

    private void showDialog(CategoryEvent event) {
        // An event without a message shows nothing, and each button appears only when its action
        // is set.
        if (event == null || event.message == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setMessage(event.message);
        if (event.positiveAction != null) {
            builder.setPositiveButton(Localization.get("Yes"), (d, w) -> event.positiveAction.invoke());
        }
        if (event.negativeAction != null) {
            builder.setNegativeButton(Localization.get("No"), (d, w) -> event.negativeAction.invoke());
        }
        builder.show();
    }

    /** Ends the organizer with the model's result. */
    private void finishWith(ResultData result) {
        // The cast requires the host to be LandscapeOrganizerActivity; a missing or finishing
        // activity gets no result.
        LandscapeOrganizerActivity activity = (LandscapeOrganizerActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (result.resultCode == 12) {
            // the full version was asked for: the purchase screen opens on the offer's page
            PurchaseLauncher.launch(activity, offer != null ? offer.getTab() : 1);
        }
        // The extras go out whatever the result code, even with a cancelled result.
        Intent data = new Intent();
        data.putExtra("selectedLandscapeId", result.landscapeId);
        data.putExtra("landscapeTitle", result.landscapeTitle);
        data.putExtra("bindToGlobal", result.bindToGlobal);
        data.putExtra("modified", result.modified);
        data.putExtra("unlocked", result.unlocked);
        data.putExtra("reloadRequired", result.reloadRequired);
        // Only code 10 with a landscape id counts as OK. Code 12 opens the purchase screen and
        // still ends as cancelled.
        activity.finishWith(result.resultCode == 10 && result.landscapeId != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }
}
