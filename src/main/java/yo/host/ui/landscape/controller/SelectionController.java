/*
 * Keeps the list of selected cards and turns it into menu state, change events and a delete flow
 * for the organizer screen. startSelection opens selection mode with one card, and toggleItem adds
 * or removes cards, ending the mode when none are left. Every change to a card goes out through
 * onItemChanged with the card's position in its category, taken from the map given by
 * setCategories. processAction turns the delete option into a question on categoryEvents whose
 * positive button starts deleteSelected. deleteSelected hands each card to its category's
 * repository, removes the cards as the callbacks come back, and ends progress after the last one.
 */
package yo.host.ui.landscape.controller;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.Log2;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.locale.Localization;
import yo.host.ui.landscape.organizer.model.CategoryEvent;
import yo.host.ui.landscape.organizer.model.NavigationRequest;
import yo.host.ui.landscape.organizer.model.OrganizerState;
import yo.host.ui.landscape.organizer.model.data.CategoryChange;
import yo.host.ui.landscape.organizer.model.data.CategoryState;
import yo.host.ui.landscape.repository.AuthorLandscapeRepository;
import yo.host.ui.landscape.repository.ImportedLandscapeRepository;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;

/**
 * Selection of several of the user's landscapes (a long click starts it, clicks toggle cards)
 * to remove them together. While it runs the menu shows the delete option (id 2); removal asks
 * first through [getCategoryEvents].
 */
public final class SelectionController {
    /**
     * Used both as the menu option's bit in OrganizerState.itemIds and as the request code
     * processAction expects.
     */
    public static final int ACTION_DELETE = 2;

    public final EventDispatcher<CategoryChange> onItemChanged = new EventDispatcher<>();
    public final EventDispatcher<Boolean> loading = new EventDispatcher<>();
    public final EventDispatcher<Boolean> onProgress = new EventDispatcher<>();
    public final EventDispatcher<NavigationRequest> onNavigate = new EventDispatcher<>();
    /** The same requests as [onNavigate]. */
    public final EventDispatcher<NavigationRequest> onNavigationRequest = onNavigate;
    /** The cards left in a category after a removal. */
    public final EventDispatcher<List<LandscapeItem>> onItemsUpdated = new EventDispatcher<>();

    /**
     * Starts outside selection mode; publishState and cancel replace the whole value instead of
     * changing it.
     */
    private final ObservableValue<OrganizerState> state = new ObservableValue<>(new OrganizerState(false));
    private final MutableLiveData<CategoryState> categoryStateLive = new MutableLiveData<>();
    private final EventDispatcher<CategoryEvent> categoryEvents = new EventDispatcher<>();
    /** The organizer listens for the questions here (the same dispatcher). */
    private final EventDispatcher<CategoryEvent> installEvent = categoryEvents;
    /**
     * Ordered and without duplicates (select checks before adding); cards are compared by
     * LandscapeItem equality.
     */
    private final List<LandscapeItem> selected = new ArrayList<>();
    /**
     * Category id to its shown category; empty until setCategories is called, and card positions
     * are sent as -1 while it is.
     */
    private Map<String, CategoryViewItem> categories = Collections.emptyMap();
    private DragController dragController;
    private String selectedLandscapeId;

    public ObservableValue<OrganizerState> getState() {
        return state;
    }

    public LiveData<CategoryState> getCategoryStateLive() {
        return categoryStateLive;
    }

    public EventDispatcher<CategoryEvent> getCategoryEvents() {
        return categoryEvents;
    }

    public EventDispatcher<CategoryEvent> getInstallEvent() {
        return installEvent;
    }

    public void setCategories(Map<String, CategoryViewItem> categories) {
        this.categories = categories;
    }

    public void setDragController(DragController dragController) {
        this.dragController = dragController;
    }

    public void setBrowser(DragController dragController) {
        setDragController(dragController);
    }

    public void setSelectedLandscapeId(String id) {
        selectedLandscapeId = id;
    }

    /**
     * A copy, so callers cannot change the selection through the returned list.
     */
    public List<LandscapeItem> getSelectedItems() {
        return new ArrayList<>(selected);
    }

    public void startSelection(int categoryPosition, LandscapeItem item) {
        Log2.info("SelectionController", "startSelection: " + item);
        // Starting again replaces any earlier selection with this one card.
        selected.clear();
        select(item, true);
        publishState();
    }

    public void toggleItem(int categoryPosition, LandscapeItem item) {
        // Ignored outside selection mode, so only startSelection can open it.
        if (!state.get().isSelectionMode) {
            return;
        }
        // A click on a selected card unselects it.
        select(item, !selected.contains(item));
        // Unselecting the last card ends selection mode.
        if (selected.isEmpty()) {
            cancel();
            return;
        }
        publishState();
    }

    public void cancel() {
        // Iterates over a copy because select removes from selected; each card gets an update
        // event.
        for (LandscapeItem item : new ArrayList<>(selected)) {
            select(item, false);
        }
        // Leaves selection mode with a new state that lists no menu options.
        state.set(new OrganizerState(false));
    }

    public void cancelSelection() {
        cancel();
    }

    public void refresh() {
        state.set(state.get());
    }

    /** A menu action while selecting: delete asks, then removes the selected cards. */
    public void processAction(NavigationRequest request) {
        // Any other request code, or an empty selection, does nothing.
        if (request.requestCode != ACTION_DELETE || selected.isEmpty()) {
            return;
        }
        // Two selected cards give the message "Delete (2)?", with the word localized.
        CategoryEvent event = new CategoryEvent(true);
        event.message = Localization.get("Delete") + " (" + selected.size() + ")?";
        event.positiveAction = () -> {
            deleteSelected();
            return Unit.INSTANCE;
        };
        // Declining keeps the selection as it is.
        event.negativeAction = () -> Unit.INSTANCE;
        categoryEvents.dispatch(event);
    }

    /** The system's delete confirmation came back: the selection is over. */
    public void onDeleteResult() {
        cancel();
    }

    /** Shows the delete menu for the selection. */
    public void showMenu() {
        // With nothing selected, the menu state is left as it is.
        if (!selected.isEmpty()) {
            publishState();
        }
    }

    public void dispose() {
        release();
    }

    /**
     * installEvent and onNavigationRequest are the same dispatchers as categoryEvents and
     * onNavigate, so clearing one clears both. After release, nothing is delivered until listeners
     * are added again.
     */
    public void release() {
        onItemChanged.removeAll();
        loading.removeAll();
        onProgress.removeAll();
        onNavigate.removeAll();
        onItemsUpdated.removeAll();
        categoryEvents.removeAll();
        installEvent.removeAll();
        state.removeAll();
        selected.clear();
    }

    /** My and the recent landscapes lose their files; each card deleted leaves its category. */
    private void deleteSelected() {
        // The selection is taken and cleared, and the mode ended, before any delete finishes, so
        // new clicks cannot change the list being deleted.
        List<LandscapeItem> removed = new ArrayList<>(selected);
        selected.clear();
        state.set(new OrganizerState(false));
        if (removed.isEmpty()) {
            return;
        }
        onProgress.dispatch(Boolean.TRUE);
        loading.dispatch(Boolean.TRUE);
        // Counts the callbacks still due; it is an array so the lambdas can change it. With three
        // cards it goes 3, 2, 1, 0, and progress ends at 0 whichever order the repositories answer
        // in.
        int[] left = {removed.size()};
        for (LandscapeItem item : removed) {
            Function1<Boolean, Unit> done = deleted -> {
                if (deleted) {
                    onDeleted(item);
                }
                if (--left[0] == 0) {
                    onProgress.dispatch(Boolean.FALSE);
                    loading.dispatch(Boolean.FALSE);
                }
                return Unit.INSTANCE;
            };
            // Only cards of the "author" and "recent" categories are deleted; any other card
            // answers false at once, which still counts down.
            if ("author".equals(item.categoryId)) {
                AuthorLandscapeRepository.INSTANCE.deleteLandscapeAsync(item, done);
            } else if ("recent".equals(item.categoryId)) {
                ImportedLandscapeRepository.INSTANCE.deleteLandscapeAsync(item, done);
            } else {
                done.invoke(false);
            }
        }
    }

    private void onDeleted(LandscapeItem item) {
        // A card whose category is not in the map is not taken out of any list.
        CategoryViewItem category = categories.get(item.categoryId);
        if (category == null) {
            return;
        }
        // my landscapes' repository takes the card out of the shared list itself
        int index = category.items.indexOf(item);
        // When the card is no longer in the list (index -1), no removal event is sent, but the
        // list and a refresh still go out.
        if (index >= 0) {
            category.items.remove(index);
            onItemChanged.dispatch(CategoryChange.Companion.removed(index, item));
        }
        onItemsUpdated.dispatch(category.items);
        // Asks the screen to refresh the card's category.
        CategoryState changed = new CategoryState(category.id);
        changed.refresh = true;
        categoryStateLive.setValue(changed);
    }

    private void select(LandscapeItem item, boolean value) {
        if (value) {
            if (!selected.contains(item)) {
                selected.add(item);
            }
        } else {
            selected.remove(item);
        }
        // The update goes out even when the card or category is unknown, with position -1 in that
        // case.
        CategoryViewItem category = categories.get(item.categoryId);
        int index = category == null ? -1 : category.items.indexOf(item);
        onItemChanged.dispatch(CategoryChange.Companion.update(index, item));
    }

    private void publishState() {
        // Selection mode with only the delete option, enabled while at least one card is selected.
        OrganizerState menu = new OrganizerState(true);
        menu.itemIds.include(ACTION_DELETE);
        menu.getEnabledStates().put(ACTION_DELETE, !selected.isEmpty());
        menu.getTitles().put(ACTION_DELETE, Localization.get("Delete"));
        state.set(menu);
    }
}
