/*
 * Shows the landscapes of one category, loaded from the organizer repository, and relays events
 * from the selection and drag controllers to the screen through event dispatchers. startWithArgs
 * must run first: it stores the argument bundle and the category, wires the listeners, and then
 * either publishes the category's bundled items or starts a repository load. Repository updates
 * arrive through two forever observers, are matched to this category by id in onItemsUpdated, and
 * are published through the items and loading observable values. Activity results are routed by
 * request code to the organizer handler, the selection controller or the drag controller, and
 * onCleared tears the subscriptions down through unsubscribeAll.
 */
package yo.host.ui.landscape.categoryitems;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Observer;

import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Diagnostics;

import rs.lib.mp.Log2;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventListeners;
import rs.lib.mp.event.ObservableValue;

import yo.host.HostApp;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.landscape.OrganizerParams;
import yo.host.ui.landscape.card.LandscapeCard;
import yo.host.ui.landscape.controller.DragController;
import yo.host.ui.landscape.controller.SelectionController;
import yo.host.ui.landscape.organizer.model.CategoryEvent;
import yo.host.ui.landscape.organizer.model.NavigationRequest;
import yo.host.ui.landscape.organizer.model.OrganizerState;
import yo.host.ui.landscape.organizer.model.data.CategoryChange;
import yo.host.ui.landscape.organizer.model.data.CategoryState;
import yo.host.ui.landscape.repository.OrganizerRepository;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;

public final class CategoryItemsViewModel extends AndroidViewModel {
	public static final Companion companion = new Companion(null);
	/**
	 * Set by startWithArgs and replaced whenever a fresh copy with changed items arrives; reading
	 * it through the getter before it is set throws.
	 */
	public CategoryViewItem categoryViewItem;
	/**
	 * Set by startWithArgs; getLocationName and isGeoLocation throw until then.
	 */
	private Bundle args;
	/**
	 * Geolocation-enabled flag captured at construction and refreshed by hasGeoLocationChanged, so
	 * a change made elsewhere is reported only once.
	 */
	private boolean geoLocationCached;

	public final EventDispatcher<CategoryEvent> onCategoryEvent;

	public final EventDispatcher<NavigationRequest> onNavigate;

	public final EventDispatcher<LandscapeItem> onItemChosen;

	public final EventDispatcher<List<LandscapeItem>> onItemListChanged;

	public final EventDispatcher<LandscapeItem> onItemSelected;

	public final EventDispatcher<OrganizerState> onOrganizerStateChanged;

	public final EventDispatcher<CategoryChange> onItemChanged;
	public final EventDispatcher<Object> onUpdate;
	/**
	 * True while a load is pending; starts false.
	 */
	private final ObservableValue<Boolean> loading;
	/**
	 * Null until the first list is published; it is set to an empty list before reloads so that
	 * the loaded list differs from it and gets published.
	 */
	private ObservableValue<List<LandscapeItem>> items;
	private final OrganizerRepository repository;
	/**
	 * Both observers are kept in fields so that unsubscribeAll can remove the same instances that
	 * were passed to observeForever.
	 */
	private final Observer<CategoryState> stateObserver;
	private final Observer<List<CategoryViewItem>> itemsObserver;
	/**
	 * Read from categoryViewItem on first access only, so a later replacement of the item does not
	 * change the title.
	 */
	private final Lazy categoryTitle;
	private final SelectionController selectionController;
	private final DragController dragController;

	/**
	 * Supplies the lazy title; it throws if the category has no title, or if categoryViewItem has
	 * not been set yet.
	 */
	private final class TitleInitializer extends Lambda<String> implements Function0<String> {
		@Override
		public final String invoke() {
			String title = CategoryItemsViewModel.this.getCategoryViewItem().title;
			if (title != null) {
				return title;
			}
			throw new IllegalStateException("Required value was null.");
		}

		TitleInitializer() {
			super(0);
		}
	}

	/**
	 * Shared by the selection controller and the repository, and forwards each change to
	 * onItemChanged; a null change throws.
	 */
	private final class ChangeListener extends Lambda implements Function1 {
		public final void handle(CategoryChange categoryChange) {
			if (categoryChange == null) {
				throw new IllegalStateException("Required value was null.");
			}
			CategoryItemsViewModel.notifyCategoryChanged(CategoryItemsViewModel.this, categoryChange);
		}

		@Override
		public Object invoke(Object obj) {
			handle((CategoryChange) obj);
			return Unit.INSTANCE;
		}

		ChangeListener() {
			super(1);
		}
	}

	/**
	 * Forwards every selection-controller state to onOrganizerStateChanged without a null check.
	 */
	private final class OrganizerStateListener extends Lambda implements Function1 {
		public final void handle(OrganizerState organizerState) {
			CategoryItemsViewModel.this.onOrganizerStateChanged.dispatch(organizerState);
		}

		@Override
		public Object invoke(Object obj) {
			handle((OrganizerState) obj);
			return Unit.INSTANCE;
		}

		OrganizerStateListener() {
			super(1);
		}
	}

	// Once the items are reloaded after an edit, highlights the edited landscape.
	private static final class EditResultHandler extends Lambda implements Function1 {
		/**
		 * Id of the landscape returned from the edit, which is matched against item ids.
		 */
		private final String landscapeId;
		private final CategoryItemsViewModel viewModel;

		EditResultHandler(String landscapeId, CategoryItemsViewModel viewModel) {
			super(1);
			this.landscapeId = landscapeId;
			this.viewModel = viewModel;
		}

		@Override
		public Object invoke(Object obj) {
			// A null list is ignored; only the first item with a matching id is selected, and no
			// match leaves the selection unchanged.
			List<LandscapeItem> list = (List<LandscapeItem>) obj;
			if (list == null) {
				return Unit.INSTANCE;
			}
			for (LandscapeItem item : list) {
				if (Intrinsics.areEqual(item.id, this.landscapeId)) {
					this.viewModel.selectItem(item);
					break;
				}
			}
			return Unit.INSTANCE;
		}
	}

	/**
	 * Forwards the selection controller's navigation requests; a null request throws instead of
	 * being dispatched.
	 */
	private final class NavigationRequestListener extends Lambda implements Function1 {
		@Override
		public Object invoke(Object obj) {
			invoke((NavigationRequest) obj);
			return Unit.INSTANCE;
		}

		public final void invoke(NavigationRequest navigationRequest) {
			if (navigationRequest != null) {
				CategoryItemsViewModel.this.onNavigate.dispatch(navigationRequest);
				return;
			}
			throw new IllegalStateException("Required value was null.");
		}

		NavigationRequestListener() {
			super(1);
		}
	}

	/**
	 * Mirrors the selection controller's loading flag into this model's loading value; null
	 * throws.
	 */
	private final class LoadingListener extends Lambda implements Function1 {
		@Override
		public Object invoke(Object obj) {
			invoke((Boolean) obj);
			return Unit.INSTANCE;
		}

		public final void invoke(Boolean value) {
			if (value != null) {
				CategoryItemsViewModel.this.getLoadingState().setValue(value);
				return;
			}
			throw new IllegalStateException("Required value was null.");
		}

		LoadingListener() {
			super(1);
		}
	}

	private final class CategoryEventListener extends Lambda implements Function1 {
		@Override
		public Object invoke(Object obj) {
			invoke((CategoryEvent) obj);
			return Unit.INSTANCE;
		}

		public final void invoke(CategoryEvent categoryEvent) {
			CategoryItemsViewModel.this.onCategoryEvent.dispatch(categoryEvent);
		}

		CategoryEventListener() {
			super(1);
		}
	}

	/**
	 * Passes lists produced by the selection controller on to onItemListChanged.
	 */
	private final class ItemListListener extends Lambda implements Function1 {
		public final void handle(List<LandscapeItem> list) {
			CategoryItemsViewModel.this.onItemListChanged.dispatch(list);
		}

		@Override
		public Object invoke(Object obj) {
			handle((List<LandscapeItem>) obj);
			return Unit.INSTANCE;
		}

		ItemListListener() {
			super(1);
		}
	}

	/**
	 * Forwards navigation requests raised by the drag controller through the same onNavigate
	 * dispatcher used for clicks.
	 */
	private final class DragNavigationListener extends Lambda implements Function1 {
		public final void invoke(NavigationRequest navigationRequest) {
			CategoryItemsViewModel.this.onNavigate.dispatch(navigationRequest);
		}

		@Override
		public Object invoke(Object obj) {
			invoke((NavigationRequest) obj);
			return Unit.INSTANCE;
		}

		DragNavigationListener() {
			super(1);
		}
	}

	/**
	 * Bridges the drag controller's edit-result event to onLandscapeEditResult.
	 */
	private final class EditResultForwarder extends Lambda implements Function1 {
		@Override
		public Object invoke(Object obj) {
			invoke((String) obj);
			return Unit.INSTANCE;
		}

		public final void invoke(String landscapeId) {
			CategoryItemsViewModel.forwardEditResult(CategoryItemsViewModel.this, landscapeId);
		}

		EditResultForwarder() {
			super(1);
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
	 * Reads the geolocation setting once at construction; nothing is subscribed until
	 * startWithArgs runs.
	 */
	public CategoryItemsViewModel(Application application) {
		super(application);
		this.geoLocationCached = HostApp.getInstance().getModel().getLocationModel().isGeoLocationEnabled();
		this.onCategoryEvent = new EventDispatcher<>();
		this.onNavigate = new EventDispatcher<>();
		this.onItemChosen = new EventDispatcher<>();
		this.onItemListChanged = new EventDispatcher<>();
		this.onItemSelected = new EventDispatcher<>();
		this.onOrganizerStateChanged = new EventDispatcher<>();
		this.onItemChanged = new EventDispatcher<>();
		this.onUpdate = new EventDispatcher<>();
		this.loading = new ObservableValue<>(Boolean.FALSE);
		this.items = new ObservableValue<>(null);
		this.repository = new OrganizerRepository();
		this.stateObserver = new Observer() {
			@Override
			public final void onChanged(Object obj) {
				CategoryItemsViewModel.onStateChanged(CategoryItemsViewModel.this, (CategoryState) obj);
			}
		};
		this.itemsObserver = new Observer() {
			@Override
			public final void onChanged(Object obj) {
				CategoryItemsViewModel.onItemsChanged(CategoryItemsViewModel.this, (List) obj);
			}
		};
		this.categoryTitle = LazyKt.lazy(new TitleInitializer());
		this.selectionController = new SelectionController();
		this.dragController = new DragController();
	}

	public static final void forwardEditResult(CategoryItemsViewModel categoryItemsViewModel, String landscapeId) {
		categoryItemsViewModel.onLandscapeEditResult(landscapeId);
	}

	private final void reloadItems() {
		// Clearing the list first makes the reloaded category items compare unequal in
		// onItemsUpdated, so they are published, unless the reload also yields an empty list.
		this.items.setValue(CollectionsKt.emptyList());
		loadItems();
	}

	public static final void notifyCategoryChanged(CategoryItemsViewModel categoryItemsViewModel, CategoryChange categoryChange) {
		categoryItemsViewModel.postChange(categoryChange);
	}

	// Returns true and refreshes the cached flag when the setting has changed since the last check.
	private final boolean hasGeoLocationChanged() {
		boolean changed;
		// Compares the cached flag with the live setting; the cache is updated only when they
		// differ.
		if (geoLocationCached != HostApp.getInstance().getModel().getLocationModel().isGeoLocationEnabled()) {
			changed = true;
		} else {
			changed = false;
		}
		if (changed) {
			this.geoLocationCached = HostApp.getInstance().getModel().getLocationModel().isGeoLocationEnabled();
		}
		return changed;
	}

	/**
	 * Marks loading before starting the repository; results come back through itemsObserver or
	 * stateObserver.
	 */
	private final void loadItems() {
		Log2.i("CategoryItemsViewModel", "loadItems");
		this.loading.setValue(Boolean.TRUE);
		this.repository.load();
	}

	private final void onItemsUpdated(List<CategoryViewItem> list) {
		Object found;
		Log2.i("CategoryItemsViewModel", "onItemsUpdated: count=" + list.size());
		// An empty category list only clears the loading flag.
		if (list.isEmpty()) {
			this.loading.setValue(Boolean.FALSE);
			return;
		}
		Iterator<CategoryViewItem> it = list.iterator();
		while (true) {
			if (it.hasNext()) {
				Object next = it.next();
				// Matches by category id, since the repository reports every category.
				if (Intrinsics.areEqual(getCategoryViewItem().id, ((CategoryViewItem) next).id)) {
					found = next;
					break;
				}
			} else {
				found = null;
				break;
			}
		}
		CategoryViewItem categoryViewItem = (CategoryViewItem) found;
		// A missing category is tolerated while the repository is still loading; once loading is
		// over it throws.
		if (categoryViewItem == null && this.repository.isLoading()) {
			return;
		}
		if (categoryViewItem == null) {
			throw new IllegalStateException("Required value was null.");
		} else if (!categoryViewItem.isUpdating && !Intrinsics.areEqual(this.items.getValue(), categoryViewItem.items)) {
			categoryViewItem.items = categoryViewItem.items;
			this.loading.setValue(Boolean.FALSE);
			setCategoryViewItem(categoryViewItem);
			this.items.setValue(categoryViewItem.items);
		}
	}

	private static final void onItemsChanged(CategoryItemsViewModel categoryItemsViewModel, List list) {
		categoryItemsViewModel.onItemsUpdated(list);
	}

	private final void onLandscapeEditResult(String landscapeId) {
		Log2.i("CategoryItemsViewModel", "onLandscapeEditResult " + landscapeId);
		// A null id means there is nothing to highlight and no reload.
		if (landscapeId == null) {
			return;
		}
		this.loading.setValue(Boolean.TRUE);
		this.items.setValue(CollectionsKt.emptyList());
		// The one-time handler is registered before loadItems so it sees the list that this load
		// publishes.
		this.items.observeOnce(new EditResultHandler(landscapeId, this));
		loadItems();
	}

	private static final void onStateChanged(CategoryItemsViewModel categoryItemsViewModel, CategoryState categoryState) {
		categoryItemsViewModel.onCategoryUpdated(categoryState);
	}

	/**
	 * Category-state changes are ignored while the state is loading; afterwards the current
	 * category list goes through the same matching as observer updates, and a null list throws.
	 */
	private final void onCategoryUpdated(CategoryState categoryState) {
		Log2.i("CategoryItemsViewModel", "onCategoryUpdated:");
		if (categoryState.isLoading) {
			return;
		}
		Object value = this.repository.getCategories().getValue();
		if (value == null) {
			throw new IllegalStateException("Required value was null.");
		}
		onItemsUpdated((List) value);
	}

	private final void selectItem(LandscapeItem landscapeItem) {
		// Throws if no list has been published yet.
		List<LandscapeItem> list = this.items.getValue();
		if (list == null) {
			throw new IllegalStateException("Required value was null.");
		}
		// Finds the first checked item, unchecks it in place and posts an update for its index,
		// then checks the item with the same id as the argument and posts an update for it. For
		// example, with item 2 checked and the target at index 4, it posts update(2) with checked
		// false, then update(4) with checked true.
		Iterator<LandscapeItem> it = list.iterator();
		int selectedIndex = 0;
		while (true) {
			if (!it.hasNext()) {
				selectedIndex = -1;
				break;
			} else if (it.next().checked) {
				break;
			} else {
				selectedIndex++;
			}
		}
		if (selectedIndex != -1) {
			LandscapeItem previous = list.get(selectedIndex);
			previous.checked = false;
			postChange(CategoryChange.Companion.update(selectedIndex, previous));
		}
		int index = -1;
		int position = 0;
		for (LandscapeItem item : list) {
			if (Intrinsics.areEqual(item.id, landscapeItem.id)) {
				index = position;
				break;
			}
			position++;
		}
		list.get(index).checked = true;
		// The update carries the list element that was just marked selected.
		postChange(CategoryChange.Companion.update(index, list.get(index)));
	}

	private final void postChange(CategoryChange categoryChange) {
		this.onItemChanged.dispatch(categoryChange);
	}

	/**
	 * Refuses items that are not selectable and refuses while selection mode is already on.
	 * Otherwise it gives the controller a one-entry map of this category keyed by its id and
	 * starts a selection at the index, so true means the drag started.
	 */
	public final boolean beginItemDrag(int index, LandscapeItem landscapeItem) {
		OrganizerState state = (OrganizerState) getSelectionController().getState().getValue();
		if (!landscapeItem.isSelectable || state.isSelectionMode) {
			return false;
		}
		getSelectionController().setCategories(MapsKt.mapOf(TuplesKt.to(getCategoryViewItem().id, getCategoryViewItem())));
		getSelectionController().startSelection(index, landscapeItem);
		return true;
	}

	/**
	 * Cancels whatever selection the controller holds; request code 6 also ends up here.
	 */
	public final void cancelDrag() {
		getSelectionController().cancel();
	}

	public final void setCategoryViewItem(CategoryViewItem categoryViewItem) {
		this.categoryViewItem = categoryViewItem;
	}

	public final String getCategoryTitle() {
		return (String) this.categoryTitle.getValue();
	}

	public final CategoryViewItem getCategoryViewItem() {
		CategoryViewItem categoryViewItem = this.categoryViewItem;
		if (categoryViewItem != null) {
			return categoryViewItem;
		}
		Intrinsics.throwUninitializedPropertyAccessException("categoryViewItem");
		throw null;
	}

	public final ObservableValue<List<LandscapeItem>> getItemsState() {
		return this.items;
	}

	/**
	 * Throws if startWithArgs has not run or the bundle lacks a location name.
	 */
	public final String getLocationName() {
		Bundle bundle = this.args;
		if (bundle == null) {
			Intrinsics.throwUninitializedPropertyAccessException("args");
			throw null;
		}
		String string = bundle.getString("locationName");
		if (string != null) {
			return string;
		}
		throw new IllegalStateException("Required value was null.");
	}

	public final OrganizerRepository getItemsRepository() {
		return this.repository;
	}

	public final ObservableValue<Boolean> getLoadingState() {
		return this.loading;
	}

	public final SelectionController getSelectionController() {
		return this.selectionController;
	}

	/**
	 * Bundle.getBoolean yields false when the key is absent; throws if startWithArgs has not run.
	 */
	public final boolean isGeoLocation() {
		Bundle bundle = this.args;
		if (bundle != null) {
			return bundle.getBoolean("isGeoLocation");
		}
		Intrinsics.throwUninitializedPropertyAccessException("args");
		throw null;
	}

	/**
	 * Request code 1 goes to handleOrganizerResult after mapResultCode, 6 cancels the drag, 7 goes
	 * to the drag controller, and any other code is reported to diagnostics and otherwise ignored.
	 */
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != 1) {
			if (requestCode != 6) {
				if (requestCode != 7) {
					Diagnostics.Companion.report(new Exception("Unknown request code"));
					return;
				}
				this.dragController.onActivityResult(requestCode, resultCode, intent);
				return;
			}
			cancelDrag();
			return;
		}
		handleOrganizerResult(LandscapeOrganizerFragment.mapResultCode(resultCode), intent);
	}

	public final void onItemClick(int index, LandscapeItem landscapeItem) {
		Log2.i("CategoryItemsViewModel", "onItemClick: " + landscapeItem);
		// In selection mode a click toggles the item instead of opening it.
		if (((OrganizerState) getSelectionController().getState().getValue()).isSelectionMode) {
			getSelectionController().toggleItem(index, landscapeItem);
			return;
		}
		NavigationRequest navigationRequest = new NavigationRequest(0, null, 3, null);
		// Request code 1 makes the result return through onActivityResult to
		// handleOrganizerResult; the extras carry the location name, the geolocation flag and the
		// clicked item.
		navigationRequest.requestCode = 1;
		navigationRequest.extras = LandscapeCard.createArguments(getLocationName(), isGeoLocation(), landscapeItem);
		this.onNavigate.dispatch(navigationRequest);
	}

	@Override
	protected void onCleared() {
		// Releases the subscriptions when the view model is destroyed.
		unsubscribeAll();
	}

	public final void refreshOrganizer() {
		getSelectionController().refresh();
	}

	/**
	 * The bundle must hold a "categoryItem" parcelable, or this throws after args has already been
	 * stored. The category is set before the title is read because the lazy title reads it.
	 */
	public final void startWithArgs(Bundle bundle) {
		this.args = bundle;
		Parcelable parcelable = bundle.getParcelable("categoryItem");
		if (parcelable != null) {
			setCategoryViewItem((CategoryViewItem) parcelable);
			Log2.i("CategoryItemsViewModel", "startWithArgs: " + getCategoryTitle());
			// One listener instance serves both sources, so changes from the selection controller
			// and from the repository reach onItemChanged the same way.
			EventListener changeListener = EventListeners.create(new ChangeListener());
			getSelectionController().onItemChanged.add(changeListener);
			getItemsRepository().onItemChanged.add(changeListener);
			// The repository is started with parameters built from the arguments passed in.
			this.repository.start(OrganizerParams.Companion.fromBundle(bundle));
			// Subscribed after start, using the stored observer instances that unsubscribeAll
			// later removes.
			this.repository.getCategories().observeForever(this.itemsObserver);
			this.repository.getCategoryState().observeForever(this.stateObserver);
			getSelectionController().getState().add(EventListeners.create(new OrganizerStateListener()));
			getSelectionController().loading.subscribe(new LoadingListener());
			getSelectionController().onNavigate.subscribe(new NavigationRequestListener());
			getSelectionController().getCategoryEvents().subscribe(new CategoryEventListener());
			getSelectionController().onItemsUpdated.subscribe(new ItemListListener());
			// Hands the drag controller to the selection controller before the drag controller's
			// own events are forwarded.
			getSelectionController().setDragController(this.dragController);
			this.dragController.onNavigate.add(new DragNavigationListener());
			this.dragController.onEditResult.add(new EditResultForwarder());
			// A category that already carries items is published directly without a load; an empty
			// one triggers loadItems.
			if (getCategoryViewItem().items.isEmpty()) {
				loadItems();
				return;
			}
			Log2.i("CategoryItemsViewModel", "onItemsUpdated: count=" + getCategoryViewItem().items.size());
			this.loading.setValue(Boolean.FALSE);
			this.items.setValue(getCategoryViewItem().items);
		} else {
			throw new IllegalStateException("Required value was null.");
		}
	}

	public final void handleOrganizerResult(int resultCode, Intent intent) {
		// Reloads first if the geolocation setting changed while the organizer was open, whatever
		// the result code.
		if (hasGeoLocationChanged()) {
			reloadItems();
		}
		// Result code 11 stops after the optional reload; every other code requires an intent with
		// an "item" extra, or it throws.
		if (resultCode == 11) {
			return;
		}
		if (intent != null) {
			LandscapeItem landscapeItem = (LandscapeItem) intent.getParcelableExtra("item");
			if (landscapeItem == null) {
				throw new IllegalStateException("Required value was null.");
			} else if (resultCode != 12) {
				selectItem(landscapeItem);
				this.onItemChosen.dispatch(landscapeItem);
			}
		} else {
			throw new IllegalStateException("Required value was null.");
		}
	}

	/**
	 * Disposes the controllers and the repository, removes both observers, and clears the
	 * listeners of the dispatchers and observable values named here.
	 */
	public final void unsubscribeAll() {
		this.dragController.dispose();
		this.repository.getCategories().removeObserver(this.itemsObserver);
		this.repository.getCategoryState().removeObserver(this.stateObserver);
		this.repository.dispose();
		this.selectionController.dispose();
		this.onItemChosen.removeAll();
		this.onOrganizerStateChanged.removeAll();
		this.onItemChanged.removeAll();
		this.loading.removeAll();
		this.items.removeAll();
		this.onUpdate.removeAll();
		this.onNavigate.removeAll();
		this.onCategoryEvent.removeAll();
		this.onItemSelected.removeAll();
	}

	/**
	 * Always returns false, leaving back handling to the caller.
	 */
	public final boolean onBackPressed() {
		return false;
	}
}
